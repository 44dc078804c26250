/*
 * Maps layout resource ids and layout root tags to binding classes for six layouts, and maps
 * binding-variable ids back to their names. getLayoutId turns a root view tag such as
 * "layout/activity_stats_0" into a layout id. getDataBinder then uses that id to bind the view
 * through that layout's binding class. convertBrIdToString reads a names table whose index order
 * matches the ids in BR.
 */
package android.databinding;

import android.view.View;

class DataBinderMapper {
  final static int TARGET_MIN_SDK = 18;

  public DataBinderMapper() {
  }

  /**
   * Binds the single root view of one of the six known layouts by calling that layout's binding
   * class bind method; any other layout id gives null.
   */
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    switch(layoutId) {
                case com.jalrotor.android.blo.R.layout.activity_exercise:
                    return com.jalrotor.android.blo.databinding.ActivityExerciseBinding.bind(view, bindingComponent);
                case com.jalrotor.android.blo.R.layout.activity_profile:
                    return com.jalrotor.android.blo.databinding.ActivityProfileBinding.bind(view, bindingComponent);
                case com.jalrotor.android.blo.R.layout.activity_relax:
                    return com.jalrotor.android.blo.databinding.ActivityRelaxBinding.bind(view, bindingComponent);
                case com.jalrotor.android.blo.R.layout.activity_stats:
                    return com.jalrotor.android.blo.databinding.ActivityStatsBinding.bind(view, bindingComponent);
                case com.jalrotor.android.blo.R.layout.content_profile:
                    return com.jalrotor.android.blo.databinding.ContentProfileBinding.bind(view, bindingComponent);
                case com.jalrotor.android.blo.R.layout.welcome_profile:
                    return com.jalrotor.android.blo.databinding.WelcomeProfileBinding.bind(view, bindingComponent);
            }
    return null;
  }

  /**
   * The form that takes several root views has no layouts to serve here and always returns null.
   */
  ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view,
      int layoutId) {
    return null;
  }

  /**
   * Resolves a root view tag to a layout id, returning 0 for a null tag or any tag not listed
   * below.
   */
  int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    // Switching on the hash picks at most one candidate cheaply, and the full equals check then
    // confirms it, because different strings can share a hash. A hash match whose string differs
    // breaks out of the switch and falls through to 0.
    final int code = tag.hashCode();
    switch(code) {
                case -576634065:
                    if(tag.equals("layout/content_profile_0")) {
                        return com.jalrotor.android.blo.R.layout.content_profile;
                    }
                    break;
                case 30099540:
                    if(tag.equals("layout/activity_exercise_0")) {
                        return com.jalrotor.android.blo.R.layout.activity_exercise;
                    }
                    break;
                case 366786799:
                    if(tag.equals("layout/activity_profile_0")) {
                        return com.jalrotor.android.blo.R.layout.activity_profile;
                    }
                    break;
                case 510920022:
                    if(tag.equals("layout/activity_relax_0")) {
                        return com.jalrotor.android.blo.R.layout.activity_relax;
                    }
                    break;
                case 935910104:
                    if(tag.equals("layout/welcome_profile_0")) {
                        return com.jalrotor.android.blo.R.layout.welcome_profile;
                    }
                    break;
                case 1818263461:
                    if(tag.equals("layout/activity_stats_0")) {
                        return com.jalrotor.android.blo.R.layout.activity_stats;
                    }
                    break;
            }
    return 0;
  }

  /**
   * The bounds check makes a negative or too-large id return null instead of throwing
   * ArrayIndexOutOfBoundsException; for example, 2 gives "profile" and 3 gives null.
   */
  String convertBrIdToString(int id) {
    if (id < 0 || id >= InnerBrLookup.sKeys.length) {
        return null;
    }
    return InnerBrLookup.sKeys[id];
  }

  private static class InnerBrLookup {
    /**
     * Index i holds the name of the BR constant whose value is i, so entries must stay in the same
     * order as BR.
     */
    static String[] sKeys = new String[]{
            "_all",
            "nickname",
            "profile"};
  }
}

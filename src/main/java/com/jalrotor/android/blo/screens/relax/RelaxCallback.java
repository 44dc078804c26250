/*
 * Host contract for the relax fragments: the loaded relax types by key, and the key the user
 * picked.
 */
package com.jalrotor.android.blo.screens.relax;

import com.jalrotor.android.blo.model.RelaxType;

import java.util.Map;

public interface RelaxCallback {
    Map<String, RelaxType> getRelaxTypes();

    void onRelaxSelected(String key);

}

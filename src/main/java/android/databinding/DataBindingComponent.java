package android.databinding;

/**
 * The component the data-binding compiler generates to supply instances of non-static binding
 * adapters. This app's layouts use only static adapters, so it declares no getter.
 */
public interface DataBindingComponent {
}

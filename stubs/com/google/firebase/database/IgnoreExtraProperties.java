// Stand-in for Firebase's Realtime Database (a local in-memory replacement): marks a model whose
// unknown stored keys are ignored on read (this replacement always ignores them).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}

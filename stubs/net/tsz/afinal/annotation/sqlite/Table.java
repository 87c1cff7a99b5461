/*
 * Replaces the afinal library's @Table annotation (net.tsz.afinal.annotation.sqlite), which is not
 * available: names the SQLite table FinalDb keeps a class's rows in.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String name();
}

/*
 * Replaces the afinal library's @Id annotation (net.tsz.afinal.annotation.sqlite), which is not
 * available: marks the field FinalDb uses as the table's primary key (autoincrement when it is an
 * int or long). column names the column; empty means the field's name.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {

    String column() default "";
}

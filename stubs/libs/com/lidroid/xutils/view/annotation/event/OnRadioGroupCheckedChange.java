/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: ViewUtils.inject makes a
 * method carrying this annotation the OnCheckedChangeListener of the RadioGroup with the given
 * id, called as method(group, checkedId).
 */
package com.lidroid.xutils.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnRadioGroupCheckedChange {
	int value();
}

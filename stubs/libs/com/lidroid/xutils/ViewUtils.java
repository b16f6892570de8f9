/*
 * Stand-in for xUtils 2 (com.lidroid.xutils), which no registry serves: injects views into the
 * fields marked @ViewInject and binds the methods marked @OnRadioGroupCheckedChange.
 */
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.RadioGroup;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(final Object handler, View root) {
		try {
			for (Field field : handler.getClass().getDeclaredFields()) {
				ViewInject viewInject = field.getAnnotation(ViewInject.class);
				if (viewInject != null) {
					field.setAccessible(true);
					field.set(handler, root.findViewById(viewInject.value()));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		// This stub binds only @OnRadioGroupCheckedChange methods, unlike xUtils 2, which also
		// binds other event annotations such as @OnClick.
		for (final Method method : handler.getClass().getDeclaredMethods()) {
			OnRadioGroupCheckedChange event = method.getAnnotation(OnRadioGroupCheckedChange.class);
			if (event != null) {
				method.setAccessible(true);
				RadioGroup group = (RadioGroup) root.findViewById(event.value());
				group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
					try {
						method.invoke(handler, radioGroup, checkedId);
					} catch (ReflectiveOperationException e) {
						throw new IllegalStateException(e);
					}
				});
			}
		}
	}
}

// Stand-in for the me.android.tools helpers' Inject: binds annotated fields to views and "<id>_OnClick" methods to clicks, by resource id name.
package me.android.tools.reflect;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Inject {
	/** The field gets the view whose id is named like the field. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Content {
	}

	/** A method "<id>_OnClick(View)" becomes the click listener of the view with that id. */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Listener {
	}

	private static final String ON_CLICK = "_OnClick";

	public static void into(Activity activity) {
		into(activity, activity, activity.getWindow().getDecorView());
	}

	/** Ids missing from the resources or the view tree are skipped. */
	public static void into(final Object target, Context ctx, View root) {
		for (Class<?> c = target.getClass(); c != null && !c.getName().startsWith("android."); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				View view = field.isAnnotationPresent(Content.class) ? find(ctx, root, field.getName()) : null;
				if (view != null) {
					try {
						field.setAccessible(true);
						field.set(target, view);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			for (final Method method : c.getDeclaredMethods()) {
				String name = method.getName();
				if (!method.isAnnotationPresent(Listener.class) || !name.endsWith(ON_CLICK)) {
					continue;
				}
				View view = find(ctx, root, name.substring(0, name.length() - ON_CLICK.length()));
				if (view != null) {
					method.setAccessible(true);
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(target, v);
							} catch (InvocationTargetException e) {
								if (e.getCause() instanceof RuntimeException) {
									throw (RuntimeException) e.getCause();
								}
								if (e.getCause() instanceof Error) {
									throw (Error) e.getCause();
								}
								throw new RuntimeException(e.getCause());
							} catch (IllegalAccessException e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}

	private static View find(Context ctx, View root, String idName) {
		int id = ctx.getResources().getIdentifier(idName, "id", ctx.getPackageName());
		return id == 0 ? null : root.findViewById(id);
	}
}

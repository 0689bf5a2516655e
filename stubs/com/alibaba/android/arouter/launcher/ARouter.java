// Stand-in for ARouter (com.alibaba.android.arouter): the served api finds its route tables by
// scanning the app's dex files, which finds nothing on the JVM, so this is own code: a small
// working router. Routes are the @Route(path) of the activities in the app's manifest (read
// through the PackageManager on first use). Navigating to a Uri puts its query parameters in the
// extras; each String extra is converted to the type of the target's @Autowired field of the
// same name (Long, Int, Boolean, ...), so the app's "<Target>$$ARouter$$Autowired" injectors,
// which read getLongExtra / getIntExtra / getBooleanExtra, get typed values. inject(target) runs
// that injector, or, when the target has none, sets its @Autowired fields from the extras.
package com.alibaba.android.arouter.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.callback.NavigationCallback;
import com.alibaba.android.arouter.facade.template.ISyringe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ARouter {

    private static final String TAG = "ARouter";
    private static final ARouter INSTANCE = new ARouter();
    private static volatile Application application;

    private Map<String, Class<?>> routes;

    private ARouter() {
    }

    public static void init(Application app) {
        application = app;
        synchronized (INSTANCE) {
            INSTANCE.routes = null;
        }
    }

    /**
     * ARouter's getInstance throws until init has run; this one always returns the instance, and
     * routes are read from the context passed to navigation, or from the application once init has
     * set it.
     */
    public static ARouter getInstance() {
        return INSTANCE;
    }

    /**
     * ARouter throws on an empty path here; this build takes any path, and an empty or unknown one
     * only shows up in navigation as a lost route.
     */
    public Postcard build(String path) {
        return new Postcard(path, null);
    }

    public Postcard build(Uri uri) {
        return new Postcard(uri.getPath(), uri);
    }

    /**
     * The provider of {@code service}. The routes here are activities only: the app registers no
     * provider, so this is null.
     */
    public <T> T navigation(Class<? extends T> service) {
        return null;
    }

    /** Starts the postcard's activity; requestCode >= 0 starts it for a result (Activity context). */
    public Object navigation(Context context, final Postcard postcard, final int requestCode,
                             final NavigationCallback callback) {
        final Context current = context != null ? context : application;
        Class<?> destination = routes(current).get(postcard.getPath());
        if (destination == null) {
            // With no callback, ARouter hands a lost route to its DegradeService; here it is only
            // logged.
            Log.w(TAG, "No route for " + postcard.getPath());
            if (callback != null) {
                callback.onLost(postcard);
            }
            return null;
        }
        postcard.setDestination(destination);
        if (callback != null) {
            callback.onFound(postcard);
        }
        Bundle extras = postcard.getExtras();
        Uri uri = postcard.getUri();
        if (uri != null && uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                extras.putString(name, uri.getQueryParameter(name));
            }
        }
        typeExtras(extras, destination);

        final Intent intent = new Intent(current, destination);
        intent.putExtras(extras);
        if (postcard.getFlags() != 0) {
            intent.setFlags(postcard.getFlags());
        }
        if (!(current instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Runnable start = new Runnable() {
            @Override
            public void run() {
                if (requestCode >= 0 && current instanceof Activity) {
                    ((Activity) current).startActivityForResult(intent, requestCode);
                } else {
                    current.startActivity(intent);
                }
                if (callback != null) {
                    callback.onArrival(postcard);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            new Handler(Looper.getMainLooper()).post(start);
        }
        // ARouter returns a new fragment or provider instance for those route types; with activity
        // routes only, this always returns null.
        return null;
    }

    /**
     * Runs the target's "<class name>$$ARouter$$Autowired" injector; without one, sets the target's
     * @Autowired fields from its extras (Activity intent, or Fragment arguments).
     */
    public void inject(Object target) {
        Class<?> syringe;
        try {
            syringe = Class.forName(target.getClass().getName() + "$$ARouter$$Autowired", true,
                    target.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            syringe = null;
        }
        // ARouter swallows a failing injector and does nothing for a target that has none; here a
        // failing one throws, and a missing one falls through to the reflective fill below.
        if (syringe != null) {
            try {
                ((ISyringe) syringe.getDeclaredConstructor().newInstance()).inject(target);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + syringe.getName(), e);
            }
            return;
        }
        Bundle extras = null;
        if (target instanceof Activity) {
            extras = ((Activity) target).getIntent().getExtras();
        } else if (target instanceof android.support.v4.app.Fragment) {
            extras = ((android.support.v4.app.Fragment) target).getArguments();
        } else if (target instanceof android.app.Fragment) {
            extras = ((android.app.Fragment) target).getArguments();
        }
        if (extras == null) {
            return;
        }
        for (Field field : autowiredFields(target.getClass())) {
            String key = key(field);
            if (!extras.containsKey(key)) {
                continue;
            }
            Object value = extras.get(key);
            if (value != null && !wrap(field.getType()).isInstance(value)) {
                value = convert(String.valueOf(value), field.getType());
                if (value == null) {
                    continue;
                }
            }
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.setAccessible(true);
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot set " + field, e);
            }
        }
    }

    /**
     * ARouter loads its route tables during init; here they are read once on the first navigation,
     * and that result, even an empty one, is kept until init clears it.
     */
    private synchronized Map<String, Class<?>> routes(Context context) {
        if (routes != null) {
            return routes;
        }
        Map<String, Class<?>> found = new HashMap<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    String name = activity.name.startsWith(".")
                            ? context.getPackageName() + activity.name : activity.name;
                    Class<?> cls;
                    try {
                        cls = Class.forName(name, false, context.getClassLoader());
                    } catch (ClassNotFoundException | LinkageError e) {
                        continue;
                    }
                    Route route = cls.getAnnotation(Route.class);
                    if (route != null) {
                        found.put(route.path(), cls);
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Cannot read the activities of " + context.getPackageName(), e);
        }
        routes = found;
        return routes;
    }

    /** Replaces each String extra named like an @Autowired field of the target by the field's type. */
    private static void typeExtras(Bundle extras, Class<?> destination) {
        for (Field field : autowiredFields(destination)) {
            String key = key(field);
            Object value = extras.get(key);
            if (!(value instanceof String) || field.getType() == String.class) {
                continue;
            }
            Object typed = convert((String) value, field.getType());
            if (typed instanceof Long) {
                extras.putLong(key, (Long) typed);
            } else if (typed instanceof Integer) {
                extras.putInt(key, (Integer) typed);
            } else if (typed instanceof Boolean) {
                extras.putBoolean(key, (Boolean) typed);
            } else if (typed instanceof Short) {
                extras.putShort(key, (Short) typed);
            } else if (typed instanceof Byte) {
                extras.putByte(key, (Byte) typed);
            } else if (typed instanceof Float) {
                extras.putFloat(key, (Float) typed);
            } else if (typed instanceof Double) {
                extras.putDouble(key, (Double) typed);
            } else if (typed instanceof Character) {
                extras.putChar(key, (Character) typed);
            }
        }
    }

    private static List<Field> autowiredFields(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Autowired.class)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String key(Field field) {
        String name = field.getAnnotation(Autowired.class).name();
        return name.isEmpty() ? field.getName() : name;
    }

    /** The String as a value of {@code type}; null when it does not parse or the type is not simple. */
    private static Object convert(String value, Class<?> type) {
        try {
            Class<?> t = wrap(type);
            if (t == String.class) return value;
            if (t == Long.class) return Long.parseLong(value.trim());
            if (t == Integer.class) return Integer.parseInt(value.trim());
            if (t == Boolean.class) return Boolean.parseBoolean(value.trim());
            if (t == Short.class) return Short.parseShort(value.trim());
            if (t == Byte.class) return Byte.parseByte(value.trim());
            if (t == Float.class) return Float.parseFloat(value.trim());
            if (t == Double.class) return Double.parseDouble(value.trim());
            if (t == Character.class) return value.isEmpty() ? null : value.charAt(0);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Cannot convert \"" + value + "\" to " + type.getSimpleName());
        }
        return null;
    }

    private static Class<?> wrap(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == long.class) return Long.class;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == char.class) return Character.class;
        return type;
    }
}

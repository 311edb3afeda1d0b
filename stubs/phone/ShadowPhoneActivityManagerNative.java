package phone;

import android.app.ActivityManagerNative;
import android.app.IActivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The stand-in phone's activity manager service: the memory (PSS) of its processes and the
 * removal of recent tasks, from StandInPhone's state. Every other call answers nothing.
 */
@Implements(value = ActivityManagerNative.class, isInAndroidSdk = false)
public class ShadowPhoneActivityManagerNative {
    @Implementation
    protected static IActivityManager getDefault() {
        return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                new Class<?>[] { IActivityManager.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("getProcessPss")) {
                            int[] pids = (int[]) args[0];
                            long[] pss = new long[pids.length];
                            for (int i = 0; i < pids.length; i++) {
                                Long kb = StandInPhone.PSS.get(pids[i]);
                                pss[i] = kb == null ? 0 : kb;
                            }
                            return pss;
                        }
                        if (method.getName().equals("removeTask")) {
                            return StandInPhone.removeTask((Integer) args[0]);
                        }
                        // Any other call does nothing and returns null or the return type's zero
                        // value (false for boolean), whereas the platform service carries each
                        // call out.
                        Class<?> type = method.getReturnType();
                        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                    }
                });
    }
}

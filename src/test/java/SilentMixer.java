/*
 * Offers one mixer through Java Sound's MixerProvider hook. The mixer and every clip it hands out
 * are dynamic proxies built by line. These proxies answer the Clip-support queries and give fixed
 * defaults to every other call.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the tests, which run on machines without one: MMAPI's players get clips from
 * it that play nothing; it counts the clips the players asked for.
 */
public class SilentMixer extends MixerProvider {

    /**
     * Raised by one on each getLine call, from any mixer or clip proxy.
     */
    static volatile int clips;

    /**
     * The empty braces make an anonymous subclass, because Mixer.Info's constructor is protected.
     */
    static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nothing", "1") {
    };

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    /**
     * The requested info is ignored, and each call builds a new proxy.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) line(Mixer.class);
    }

    static Object line(final Class<?> type) {
        return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (name.equals("getMixerInfo")) {
                    return INFO;
                } else if (name.equals("getSourceLineInfo") || name.equals("getTargetLineInfo")) {
                    // The no-argument form lists one Clip line, while the forms that filter by a
                    // Line.Info list none.
                    return args == null ? new Line.Info[] {new Line.Info(Clip.class)} : new Line.Info[0];
                } else if (name.equals("isLineSupported")) {
                    return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
                } else if (name.equals("getLine")) {
                    clips++;
                    return line(Clip.class);
                } else if (name.equals("equals")) {
                    // Identity equality and hash, so that each proxy equals only itself.
                    return Boolean.valueOf(proxy == args[0]);
                } else if (name.equals("hashCode")) {
                    return Integer.valueOf(System.identityHashCode(proxy));
                }
                // Any other method returns a value chosen by its return type: false, -1, 0 or
                // null. For example, isOpen reports false, getFramePosition gives -1, and void
                // methods get null.
                Class<?> r = method.getReturnType();
                if (r == boolean.class) {
                    return Boolean.FALSE;
                } else if (r == int.class) {
                    return Integer.valueOf(-1);
                } else if (r == long.class) {
                    return Long.valueOf(0);
                } else if (r == float.class) {
                    return Float.valueOf(0);
                }
                return null;
            }
        });
    }
}

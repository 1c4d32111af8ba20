package mint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/***
 * A factory object to initialise the Instrumentation interface
 * The factory is using java reflection to detect if the
 * splunk-mint-instrumentation module is available in the
 * runtime environment
 *
 *
 */
public class InstrumentationLoader {

    /**
     * Returns null when the class is absent, lacks getInstance, the call fails, or the instance
     * does not implement Instrumentation.
     */
    public static Instrumentation loadInstrumentation() {
        // Load main class of split-mint-instrumentation SDK
        Class<?> environment;
        try {
            environment = Class.forName("com.splunk.mint.instrumentation.Environment");
        } catch (ClassNotFoundException e) {
            Logger.logInfo("Instrumentation Environment object can not be located in this runtime");
            return null;
        }
        // getInstance() is the singleton accessor the Environment class is required to have
        Method getInstanceMethod;
        try {
            getInstanceMethod = environment.getMethod("getInstance");
        } catch (NoSuchMethodException e) {
            Logger.logWarning("Instrumentation Environment object is not implementing method:getInstance e: "
                    +e);
            e.printStackTrace();
            return null;
        }
        Object environmentInstance;
        try {
            // Null target because getInstance is called as a static method.
            environmentInstance = getInstanceMethod.invoke(null);
        } catch (InvocationTargetException e) {
            Logger.logWarning("Instrumentation Environment:getInstance invocation failed e: "
                    +e);
            e.printStackTrace();
            return null;
        } catch (IllegalAccessException e) {
            Logger.logWarning("Instrumentation Environment object:getInstance invocation failed e: "
                    +e);
            e.printStackTrace();
            return null;
        }
        // A null result also fails this check and falls through to the warning.
        if(environmentInstance instanceof Instrumentation) {
            return (Instrumentation)environmentInstance;
        }
        Logger.logWarning("Instrumentation Environment object is not implementing interface:"
                +Instrumentation.class.toString());
        return null;
    }
}

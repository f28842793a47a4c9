/*
 * Stand-in for the base class of the test framework's plugins; the framework itself can't be had.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractFramework {

    private final Logger logger;

    public AbstractFramework(String name) {
        logger = Logger.getLogger(name);
    }

    public abstract void init(boolean logData, Map<String, Object> arguments) throws Exception;

    public abstract void terminate();

    public abstract Result exec(Map<String, Object> data, Result result);

    public String getValueFromKey(String key, Map<String, Object> map) {
        Object value = map.get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBooleanFromKey(String key, Map<String, Object> map, boolean defaultValue) {
        String value = getValueFromKey(key, map);
        if ("true".equalsIgnoreCase(value)) {
            return true;
        } else if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }

    public int getIntFromKey(String key, Map<String, Object> map, int defaultValue) {
        try {
            return Integer.parseInt(getValueFromKey(key, map));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void checkMapWithVector(List<String> keys, Map<String, Object> map) throws Exception {
        for (String key : keys) {
            if (map.get(key) == null) {
                throw new Exception("Mandatory key missing: " + key);
            }
        }
    }

    public void logInfo(String message) {
        logger.info(message);
    }

    public void logWarning(String message) {
        logger.warning(message);
    }

    public void logWarning(String message, Exception e) {
        logger.log(Level.WARNING, message, e);
    }
}

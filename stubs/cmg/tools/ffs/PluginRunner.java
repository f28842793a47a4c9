/*
 * Stand-in for the test framework's part: loads the plugin's settings and runs request files
 * through it; the framework itself can't be had.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.iso8583.Iso8583;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PluginRunner {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: PluginRunner <settings.properties> <request.properties>...");
            System.exit(2);
        }
        AbstractFramework plugin = new Iso8583();
        plugin.init(true, load(args[0]));
        try {
            for (int i = 1; i < args.length; i++) {
                Result result = plugin.exec(load(args[i]), new Result());
                System.out.println(args[i] + ": " + result.getCodeTypeAsLevel() + (result.getMessage() == null ? "" : " " + result.getMessage()));
                System.out.println("Outgoing: " + result.getOutgoingTrafficData());
                System.out.println("Incoming: " + result.getIncommingTrafficData());
            }
        } finally {
            plugin.terminate();
        }
    }

    public static Map<String, Object> load(String path) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(path))) {
            properties.load(reader);
        }
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        return map;
    }
}

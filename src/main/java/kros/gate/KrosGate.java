/*
 * Starts the gateway: reads the device list from Settings, builds each Device with its sections,
 * zones, extenders, SIM and a listening Channel, registers it in Devices, then serves the
 * configurator servlet over Jetty. The configurator store is added as an Envelopes hook first,
 * because each channel starts accepting connections inside createDevice and messages could
 * otherwise arrive before any hook exists.
 */
package kros.gate;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import kros.common.server.settings.Settings;
import kros.device.rc.pk.library.BoxForConfiguratorSingleton;
import kros.gate.factory.Devices;
import kros.gate.factory.Envelopes;
import kros.gate.primitives.Channel;
import kros.gate.primitives.Device;
import kros.gate.primitives.DevicePhone;
import kros.gate.primitives.DeviceExtender;
import kros.gate.primitives.DeviceSection;
import kros.gate.primitives.DeviceSensor;

/**
 * Шлюз KROS: приборы из conf/kros.properties с их каналами PK4 и конфигуратор в Jetty.
 */
public class KrosGate {

    /**
     * The JVM's current directory, from the user.dir system property.
     */
    public static String getModuleWorkingDir() {
        return System.getProperty("user.dir");
    }

    public static void main(String[] args) throws Exception {
        Settings settings = Settings.getInstance();
        Envelopes.getInstance().addHook(BoxForConfiguratorSingleton.getInstance());
        // A comma list of decimal ids; blank entries are skipped, so " 5, 7,," yields 5 and 7,
        // while a non-number throws and stops startup.
        for (String id : settings.get("devices", "").split(",")) {
            if (!id.trim().isEmpty()) {
                Devices.getInstance().add(createDevice(settings, Long.parseLong(id.trim())));
            }
        }
        // Port defaults to 8080 when "http.port" is missing.
        Server server = new Server(Integer.parseInt(settings.get("http.port", "8080")));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(ConfiguratorServlet.class, "/configurator");
        server.setHandler(context);
        server.start();
    }

    private static Device createDevice(Settings settings, long id) throws Exception {
        // All per-device keys share this prefix, e.g. id 5 reads "device.5.port".
        String prefix = "device." + id + ".";
        Device device = new Device(id, settings.get(prefix + "type", ""));
        // Counts default to 0, giving no objects; otherwise indexes run 1 to N, which Channel
        // matches against message area numbers.
        for (int i = 1; i <= Integer.parseInt(settings.get(prefix + "sections", "0")); i++) {
            device.getSections().add(new DeviceSection(i));
        }
        for (int i = 1; i <= Integer.parseInt(settings.get(prefix + "sensors", "0")); i++) {
            device.getSensors().add(new DeviceSensor(i));
        }
        for (int i = 1; i <= Integer.parseInt(settings.get(prefix + "extenders", "0")); i++) {
            device.getExtenders().add(new DeviceExtender(i));
        }
        device.getPhones().add(new DevicePhone(settings.get(prefix + "sim", ""), true));
        // id6 is read as hexadecimal, so "1A" gives 26; port 0 lets ServerSocket bind any free
        // port.
        Channel channel = new Channel(device, Integer.parseInt(settings.get(prefix + "port", "0")),
                Long.parseLong(settings.get(prefix + "id6", "0"), 16));
        device.setChannel(channel);
        // Starts the listener before the device is returned and added to Devices, so a connection
        // can be accepted while Devices.get still returns null for this id.
        channel.start();
        return device;
    }
}

// Stand-in for a host that is not rebuilt: the separate data service app (another program).
// A receiver for "sme.oelmann.oelmannservice.in" that answers on "sme.oelmann.oelmannservice.out"
// from its own state (port opened or released, the module data it was given), and hands pages
// on to the apps as XStream XML of an OelmannDatagram on the broadcast R.string.tag_service_to_apps.

package sme.oelmann.stubs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.thoughtworks.xstream.XStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sme.oelmann.sme_tools.R;
import sme.oelmann.sme_tools.containers.OelmannDatagram;

public class DataService extends BroadcastReceiver {
    public static final String IN = "sme.oelmann.oelmannservice.in";
    public static final String OUT = "sme.oelmann.oelmannservice.out";

    private final Context context;
    private final String moduleData;
    private boolean portOpen = false;
    private final List<String> commands = new ArrayList<>();

    // moduleData as the service reports it: "<fw>,<rev>,<mode>", e.g. "1.07,3,0"
    public DataService(Context context, String moduleData) {
        this.context = context;
        this.moduleData = moduleData;
    }

    public static DataService register(Context context, String moduleData) {
        DataService service = new DataService(context, moduleData);
        context.registerReceiver(service, new IntentFilter(IN));
        return service;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        String command = intent.getStringExtra(IN);
        if (command == null) {
            return;
        }
        commands.add(command);

        if (command.equals(context.getString(R.string.command_open_port))) {
            portOpen = true;
            answer("PORT_IS_OPENED");
        } else if (command.equals(context.getString(R.string.command_release_port))) {
            portOpen = false;
        } else if (command.equals(context.getString(R.string.command_get_module_data)) && portOpen) {
            // the service knows the module only while it holds the port
            answer("MODULE_DATA:" + moduleData);
        }
    }

    // the commands the app sent so far
    public List<String> commands() {
        return new ArrayList<>(commands);
    }

    // a page received by the service: POCSAG to the comma-separated RICs
    public void page(String rics, String text) {
        send("POCSAG", rics, text);
    }

    public void send(String signal, String rics, String text) {
        String dateTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(new Date());
        OelmannDatagram datagram = new OelmannDatagram(1, dateTime, 0, rics, "",
                new OelmannDatagram.Type(signal, "", new OelmannDatagram.Type.Info("A")),
                new OelmannDatagram.Message(text));

        XStream xstream = new XStream();
        xstream.alias("OelmannDatagram", OelmannDatagram.class);
        String xml = xstream.toXML(datagram);

        String tag = context.getString(R.string.tag_service_to_apps);
        context.sendBroadcast(new Intent(tag).putExtra(tag, xml));
    }

    private void answer(String reply) {
        context.sendBroadcast(new Intent(OUT).putExtra(OUT, reply));
    }
}

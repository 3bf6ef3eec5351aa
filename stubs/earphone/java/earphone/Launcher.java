/*
 * Part of the simulated earphone's world (a stand-in for runs under Robolectric, not the
 * project's code): the start command. It starts the app with a simulated earphone of the chip
 * type given as -Dchip (0x02, 0x10, 0x06, 0x21), connects it, and with -Dbin picks that file and
 * presses start (-Dmode=0 normal, 1 silent); it prints the main screen after each change.
 */
package earphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private String shown = "";

    @Test
    public void run() throws Exception {
        int chip = Integer.decode(System.getProperty("chip", "0x10"));
        String bin = System.getProperty("bin", "");
        SimulatedEarphone earphone = new SimulatedEarphone("R22-IBLV2", "00:11:22:33:44:55", chip);
        if (chip == 0x02) {
            earphone.with(new Bee1Protocol());
        } else if (chip == 0x10) {
            earphone.with(new Bee2Protocol());
        } else if (chip == 0x06) {
            earphone.with(new BkProtocol());
        } else if (chip == 0x21) {
            earphone.with(new MxdProtocol());
        }
        Phone phone = Phone.start();
        try {
            show(phone);
            earphone.connectHid(phone.app);
            watch(phone, () -> !phone.text(com.obvabex.otademo.R.id.tv_version_info).isEmpty()
                    && !phone.text(com.obvabex.otademo.R.id.tv_battery_info).isEmpty(), 10000);
            if (!bin.isEmpty()) {
                phone.pick(new File(bin).getAbsoluteFile());
                show(phone);
                phone.mode(Integer.parseInt(System.getProperty("mode", "1")));
                phone.pressStart();
                watch(phone, () -> String.valueOf(phone.lastToast()).startsWith("upgrade "), 120000);
            }
        } finally {
            phone.close();
        }
    }

    private void watch(Phone phone, java.util.function.BooleanSupplier done, long timeoutMs) {
        phone.waitFor(() -> {
            show(phone);
            return done.getAsBoolean();
        }, timeoutMs);
    }

    private void show(Phone phone) {
        String screen = phone.screen();
        if (!screen.equals(shown)) {
            shown = screen;
            System.out.println("---- main screen\n" + screen);
        }
    }
}

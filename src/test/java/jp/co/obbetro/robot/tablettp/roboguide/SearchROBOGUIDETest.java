package jp.co.obbetro.robot.tablettp.roboguide;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SearchROBOGUIDETest {
    private static byte[] reply(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void listsRepliesSortedByAddressWithHostNames() throws Exception {
        SearchROBOGUIDE search = new SearchROBOGUIDE();
        search.addConnectedIP("10.0.0.10", reply("FRDM\n\rVER:1\n\rHOST:TEN\n\r\n\r"));
        search.addConnectedIP("10.0.0.10", reply("HOST:LATER"));
        search.addConnectedIP("9.255.0.1", reply("HOST:A:B\r\n"));
        search.addConnectedIP("10.0.0.9", reply("FRDM\n\rVER:1\n\r"));
        search.addConnectedIP("10.0.0.100", reply("VER:1 HOST:X\n\rHOST:HUNDRED"));
        StringBuilder got = new StringBuilder();
        search.setOnCallBack(list -> {
            for (Map<String, String> row : list) {
                got.append(row.get("ip")).append('=').append(row.get("hostname")).append(' ');
            }
        });
        // The ping goes to loopback only; its own echo from 127.0.0.1 is dropped as the tablet's.
        search.execute("127.0.0.1", "127.0.0.1");
        for (int i = 0; i < 100 && got.length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("9.255.0.1=A:B 10.0.0.9= 10.0.0.10=TEN 10.0.0.100=HUNDRED ", got.toString());
    }

    @Test
    public void keepsReplyFromAnAddressThatPrefixesTheTablets() throws Exception {
        SearchROBOGUIDE search = new SearchROBOGUIDE();
        StringBuilder got = new StringBuilder();
        search.setOnCallBack(list -> got.append(list));
        // the ping's echo comes from 127.0.0.1; the tablet is 127.0.0.10 (and a wlan address)
        search.execute("127.0.0.1", "127.0.0.10,192.168.0.5");
        for (int i = 0; i < 100 && got.length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[{hostname=, ip=127.0.0.1}]", got.toString());
    }
}

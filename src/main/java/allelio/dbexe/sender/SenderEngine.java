package allelio.dbexe.sender;

import java.io.IOException;

import allelio.dbexe.common.Configure;
import allelio.dbexe.sender.sms.Engine;

public class SenderEngine {

    private static SenderEngine mHandler = null;

    private SenderEngine() {
    }

    public static SenderEngine getInstance() {
        if (mHandler == null) {
            mHandler = new SenderEngine();
        }

        return mHandler;
    }

    public void startSender() throws IOException {
        // read active exe setting from configure
        // if active_exe is sms sender then active sms exe.
        // if active_exe is mms sender then active mms exe.
        // if active_exe is intl sender then active intl exe.

        String exe = Configure.ACTIVE_EXE;

        // The checks are separate, not else-if, so any mix of engines runs. For example, "13"
        // starts the sms and intl engines.
        if (exe.indexOf("1") > -1) {
            Engine.getInstance().startEngine();
        }

        if (exe.indexOf("2") > -1) {
            allelio.dbexe.sender.mms.Engine.getInstance().startEngine();
        }

        if (exe.indexOf("3") > -1) {
            allelio.dbexe.sender.intl.Engine.getInstance().startEngine();
        }
    }

    /**
     * Closes all three engines, including ones startSender never started.
     */
    public void closeSender(){
        Engine.getInstance().close();
        allelio.dbexe.sender.mms.Engine.getInstance().close();
        allelio.dbexe.sender.intl.Engine.getInstance().close();
    }
}

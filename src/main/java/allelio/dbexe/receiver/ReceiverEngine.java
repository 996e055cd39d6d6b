/*
 * Lazily created singleton that starts and stops the SMS, MMS and international receiver engines
 * together.
 */
package allelio.dbexe.receiver;

import java.io.IOException;

public class ReceiverEngine {

	
	private static ReceiverEngine mHandler = null;
	
	private ReceiverEngine() {
	}
	
	public static ReceiverEngine getInstance() {
		if (mHandler == null) {
			mHandler = new ReceiverEngine();
		}
		return mHandler;
	}
	
	public void startReceiver() throws IOException {
		// Each receiver starts only when the sender engine of the same kind reports getLife() as
		// true.
		if (allelio.dbexe.sender.sms.Engine.getInstance().getLife()) {
			allelio.dbexe.receiver.sms.Engine.getInstance().startEngine();
		}
		if (allelio.dbexe.sender.mms.Engine.getInstance().getLife()) {
			allelio.dbexe.receiver.mms.Engine.getInstance().startEngine();
		}
		if (allelio.dbexe.sender.intl.Engine.getInstance().getLife()) {
			allelio.dbexe.receiver.intl.Engine.getInstance().startEngine();
		}
	}
	
	/**
	 * All three are closed whether or not they were started; the intl engine's close returns at
	 * once if it never ran.
	 */
	public void closeReceiver() {
		allelio.dbexe.receiver.sms.Engine.getInstance().close();
		allelio.dbexe.receiver.mms.Engine.getInstance().close();
		allelio.dbexe.receiver.intl.Engine.getInstance().close();
	}
	
}

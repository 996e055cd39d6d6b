/*
 * Reads optional library-path flags from the command line into the java.library.path system
 * property. It then loads configuration and starts the batch, sender and receiver engines in that
 * order, and reports any startup exception to the system logger.
 */
package allelio.dbexe;

import java.io.File;
import java.io.IOException;

import allelio.dbexe.batch.Engine;
import allelio.dbexe.common.Configure;
import allelio.dbexe.common.LoggerManager;
import allelio.dbexe.common.SURELogger;
import allelio.dbexe.receiver.ReceiverEngine;
import allelio.dbexe.sender.SenderEngine;

public class EntryPoint {

	public static void main(String[] args) 
			throws SecurityException, IOException 
	{
		// args(optional parameter) for Library Path Override 
		// option1 : Absolute Path (Windows or Unix)
		// option2 : Relative Path from current working directory
		 if (args != null)
		 {
	            String currentWorkingDirectory = System.getProperty("user.dir");
	            int argsCount = args.length;
	            int argumentIndex = 0;

	            for (String argument : args)
	            {
	                // True only when a later argument exists to serve as the value: for
	                // {"-path","x"}, index 0 gives 0 < 1, while a trailing "-path" at index 1
	                // gives 1 < 1 and is ignored.
	                boolean argAcceptable = (argumentIndex < (argsCount - 1));

	                if (argument.matches("-path") && argAcceptable)
	                {
	                    String libPath = args[argumentIndex + 1];
	                    // Both flags write the same property, so when several are given the last
	                    // one wins.
	                    System.setProperty("java.library.path", libPath);
	                    System.out.println("Set application property: LIB_PATH = " + libPath);
	                }
	                else if (argument.matches("-rpath") && argAcceptable)
	                {
	                    String libPath = args[argumentIndex + 1];
	                    // The value is joined to the working directory, so "-rpath lib" run from
	                    // /app yields "/app", the platform separator, then "lib".
	                    String rlibPath = String.format("%s%s%s", currentWorkingDirectory, File.separator,
	                            libPath);
	                    System.setProperty("java.library.path", rlibPath);
	                    System.out.println("Set application property: RLIB_PATH = " + rlibPath);
	                }

	                argumentIndex++;
	            }
	        }
		 
		// Start DBEngine
		try 
		{
			// Load Configure
			Configure.load();
			
			// Batch Engine
	        Engine.getInstance().startEngine();
			
			// Sender Engine
			SenderEngine.getInstance().startSender();
			
			// Receiver Engine
			ReceiverEngine.getInstance().startReceiver();
		}
		catch (Exception e)
		{
			SURELogger logger = LoggerManager.systemLogger();
			logger.error(e);
			logger.close();
		}
		
	}
}

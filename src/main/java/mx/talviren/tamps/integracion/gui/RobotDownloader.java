/*
 * Command-line entry point that prints each argument with its index, then builds a Communication_2
 * from args[0] and args[1] and runs one RobotHelper pass. Nine arguments are read, so fewer throw
 * ArrayIndexOutOfBoundsException, and args[3] and args[4] must parse as int and float.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import java.util.TimerTask;

public class RobotDownloader {
	
	public static void main(String[] args) {
        
        for(int i = 0; i < args.length; i++)
            System.out.println(i + "\t" + args[i]);
        
        Communication_2 com = new Communication_2(args[0], args[1]);
        new RobotDownloader(args[0], args[1], args[2], com,Integer.parseInt(args[3]),Float.parseFloat(args[4]),args[5],args[6],args[7], Boolean.parseBoolean(args[8]));
        }
        
        public RobotDownloader(String tokenuser, String apikey, String keyresource, Communication_2 com, int minutes, float prop, String organization, String path, String accessToken, boolean downloadChilds) {
        
        TimerTask tasknew = new RobotHelper(tokenuser, apikey, keyresource, com,minutes,prop,organization,path,accessToken,downloadChilds);
        // Called directly rather than scheduled on a Timer, so the whole download finishes on this
        // thread before the constructor returns.
        tasknew.run();
     
        }
        
        }

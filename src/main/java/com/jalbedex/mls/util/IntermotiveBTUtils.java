/*
 * Builds and checks framed Bluetooth messages and holds constants shared with code that has no
 * connection. A frame is the payload followed by a two-byte big-endian checksum, CR and LF.
 * createMessageBuffer writes that frame, and validateChecksum reads the checksum back from the
 * four trailing bytes and compares it with calculateChecksum over the bytes before them.
 * getMessageType sorts a received frame by its first bytes, and the logBTMessage methods print
 * frames in hex to the Android log. Every member is static and there is no mutable state.
 */
package com.jalbedex.mls.util;

import android.util.Log;

import java.util.Arrays;

/**
 * BT Related constants that need to be available without a reference to 
 * a BT Connection.  Results of messages for example.
 *
 */
public class IntermotiveBTUtils {
	
	public static final byte CR = 0x0D;
	public static final byte LF = 0x0A;
	/**
	 * Codes returned by getMessageType.
	 */
	public static final int BROADCAST_RESP = 0;
	public static final int PRETRIP_RESP = 1;
	public static final int INTERMOTIVE_INFORMATION_RESP = 2;
	public static final int UNKNOWN_RESP = -1;
	public static final String CONNECT_BY_VIN = "com.jalbedex.mls.ConnectByVIN";
	public static final String DEVICE_CHOSEN = "com.jalbedex.mls.DeviceChosen";
	
	public static final String ACTION_REQUEST_BLUETOOTH_DISCONNECT = "com.jalbedex.mls.IntermotiveBT.requestDisconnect";
	public static final String START_DISCOVERY = "com.jalbedex.mls.IntermotiveBT.startDiscovery";
	public static final String STOP_DISCOVERY = "com.jalbedex.mls.IntermotiveBT.stopDiscovery";
	public static final String SET_ODOMETER_ADJUSTMENT = "com.jalbedex.mls.IntermotiveBT.setOdometerAdjustment";
	public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
	
	public enum SocketState {
		NONE,
		DISCOVERY,
		DISCOVERYCANCELLED,
		CONNECTED,
		DISCONNECTED,
		GOODREAD,
		READ,
		FAILED,
		ERROR
	};

	public enum OdomSource {
		NONE,
		LOGIN,
		BLUETOOTH,
		ESTIMATE
	};

	private static final String LOG_CAT = IntermotiveBTUtils.class.getSimpleName();

	private static final byte MSG01 = 0x01;
	private static final byte LETTER_N = 0x4E;
	private static final byte LETTER_E = 0x45;
	private static final byte LETTER_V = 0x56;
	private static final byte LETTER_F = 0x46;
	
	public static final double MID_DUTY_HI_RES_CALIBRATION = 321.8688;
	public static final double MID_DUTY_DEFAULT_CALIBRATION = 12.874752;
	
	private static final double KILOMETRES_IN_A_MILE = 1.609344;

	public static final double FORD_DEFAULT_CALIBRATION = 16.09344;

	public static final double CHEVY_GM_DEFAULT_CALIBRATION = 102.998016;

	/**
	 * Computes 65536 minus the sum of the unsigned bytes, returned as two big-endian bytes.
	 */
	private static byte[] calculateChecksum(byte[] message) {
		// Only the low 16 bits are kept, so the result is 65536 minus the sum, modulo 65536. For
		// bytes 0x01 0x02 the total is 65533, giving {0xFF, 0xFD}. A sum of zero gives {0x00,
		// 0x00}.
		int total = 65536;
		for (byte singleByte:message) {
			total = total - (singleByte & 0xFF);
		}
		
		byte[] cs = new byte[2];
		cs[1] = (byte)(total & 0x00FF);
        cs[0] = (byte)((total & 0xFF00) >> 8); 
		return cs;
	}

	public static Boolean validateChecksum(byte[] message) {
		Boolean isGood = false;
        Integer msgLength = message.length;
        byte[] rcvdChecksum;
        byte[] calcChecksum;
        byte[] altChecksum;

        //Messages shorter than 3 bytes are treated as stubs
        if (message.length < 3) {
            Log.v(LOG_CAT, "Checksum discarded stub message.");
            logBTMessage(message, "Stub Msg: ");
            return isGood;
        } else {
            // A frame that both starts and ends with a zero byte is treated as empty and rejected
            // before any checksum work.
            if (message[0] == 0 && message[message.length-1] == 0) {
                Log.v(LOG_CAT,"Checksum discarded empty message. [" + message.length + "]");
                return isGood;
            }
        }
        
		try {
            // The checksum covers everything except the two checksum bytes and CR LF. For a 3-byte
            // message the range end is negative, so copyOfRange throws, the catch below logs it,
            // and false is returned.
            calcChecksum = calculateChecksum(Arrays.copyOfRange(message, 0, msgLength - 4));
            altChecksum = calculateChecksum(Arrays.copyOfRange(message, 1, msgLength - 4));
			rcvdChecksum = Arrays.copyOfRange(message, message.length - 4, (message.length - 2));
            // Frames starting with the V and F bytes are accepted without comparing checksums.
            if (message[0] == LETTER_V && message[1] == LETTER_F) {
                Log.v("checksum", "Got message for vin. Letting it pass without check.");
                logBTMessage(calcChecksum, "Calc Chksm: ");
                logBTMessage(rcvdChecksum, "Rcvd Chksm: ");
                isGood = true;
            } else {
                if (calcChecksum[0] == rcvdChecksum[0] && calcChecksum[1] == rcvdChecksum[1]) {
                    isGood = true;  
                } else {
                    // Fallback: checksum computed without the first byte.
                    if (altChecksum[0] == rcvdChecksum[0] && altChecksum[1] == rcvdChecksum[1]) {
                        isGood = true;
                        if (message.length < 30) {
                            logBTMessage(message, "Alt Checksum Matched: ");
                        }
                    } else {
                        logBTMessage(message, "Checksum Failed - Msg: ");
                        logBTMessage(rcvdChecksum, "Rcvd Chksm: ");
                        logBTMessage(calcChecksum, "Calc Chksm: ");
                    }
                }
            }
		} catch (Exception e) {
			// Any exception leaves isGood false, so the method never throws for short or odd
			// input.
			Log.e(LOG_CAT, "Problem getting checksum: " + e.getClass().getName() + " " + e.getMessage());
			e.printStackTrace();
		}
		return(isGood);
	}
	
	
	public static byte[] createMessageBuffer (String letters) {                          //method overload
		byte[] msgBuffer = letters.getBytes();
		return(createMessageBuffer(msgBuffer));
	}
	
	private static byte[] createMessageBuffer(byte[] rawBytes) {
		// Four extra slots hold the two checksum bytes, CR and LF.
		byte[] msgBuffer = new byte[rawBytes.length + 4];
		int i = 0;
		while (i < rawBytes.length) {
			msgBuffer[i] = rawBytes[i];
			i=i+1;
		}
		// The trailing slots are still zero here, so including them does not change the sum.
		byte[] checksum = calculateChecksum(msgBuffer);
		msgBuffer[i] = checksum[0]; i++;
		msgBuffer[i] = checksum[1]; i++;
		msgBuffer[i++] = CR; 
		msgBuffer[i] = LF;	  
		return(msgBuffer);
	}
	
	public static int byteArrayToInt(byte[] bytes) {
	     int result = 0;
	     for (int i=0; i<bytes.length; i++) {
	          // Big-endian: {0x01, 0x02} gives 0x0102 = 258.
	          result = result | (bytes[i] & 0xFF) << 8*((bytes.length - 1) - i);
	     }
	     return result;
	}
	
	public static int getMessageType(byte[] message) {
		int response = UNKNOWN_RESP;
		// Shorter frames are unknown, which also keeps message[1] in range for the checks below.
		if (message.length < 4) {
			return(response);
		}	
		if (message[0] == MSG01) {
			return(BROADCAST_RESP);
		} else if (message[0] == LETTER_V && message[1] == LETTER_F) {
			return(INTERMOTIVE_INFORMATION_RESP);
		} else if (message[0] == LETTER_E && message[1] == LETTER_N) {
			return(PRETRIP_RESP);
		}
		
		return(response);
	}
	
	public static void logBTMessage(byte[] message) { 
        byte[] checksum = calculateChecksum(message);
		// Skips frames longer than 50 bytes, frames whose bytes sum to a multiple of 65536, and
		// frames starting with CR. An empty array sums to zero, so message[0] is never read for
		// it.
		if (message.length > 50 || (checksum[0] == 0 && checksum[1] == 0) || message[0] == CR) {
			Log.e(LOG_CAT, "long empty message. " + message.length);
		} else {
			logBTMessage(message, "BT says: ");
		}
	}
	
	private static void logBTMessage(byte[] message, String msgLabel) {
		String bytes = "";
		// Trailing bytes that are not positive are trimmed from the output. Bytes are signed here,
		// so 0x80 and above count as non-positive. If no byte is positive, the whole message is
		// printed; for {0x41, 0x00, 0x00} only "41 " is printed.
		int lastByte = message.length-1;
		for (int i = 0; i < message.length; i++) {
			if (message[i] > 0) {
				lastByte = i;
			}
		}
		for (int i = 0; i <= lastByte; i++) {
			bytes += String.format("%02x ",message[i]);
		}
		Log.v(LOG_CAT, msgLabel + "[" + message.length + "] " + bytes);
	}
	
	public static String getBTMessage(byte[] message) {
		// Decodes with the platform default charset, the same one getBytes uses in
		// createMessageBuffer.
		return(new String(message));
	}
	
}

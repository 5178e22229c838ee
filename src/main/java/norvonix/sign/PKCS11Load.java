package norvonix.sign;

import java.io.FileInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.security.pkcs11.wrapper.CK_SESSION_INFO;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class PKCS11Load{
	
	/**
	 * Returns "slot:serial~" for each slot with a token. For example, two tokens give
	 * "1:AB12~2:CD34~". The token library is the one that the configuration's "library = ..."
	 * line names, else the eToken one. The result is empty when there are no tokens; an error
	 * ends the list at the slot that failed.
	 */
	public String getTokenId(String tokenConfig)
	{
		String resp="";
		try{
			System.out.println("---inside getTokenId---");
			String dllFile="/usr/local/lib/libeTPKCS11.dylib";
			Matcher library = Pattern.compile("(?m)^\\s*library\\s*=\\s*(.*\\S)").matcher(tokenConfig);
			if (library.find()) {
				dllFile = library.group(1);
			}
			PKCS11 p11 = PKCS11.getInstance(dllFile, "C_GetFunctionList", null, false);
			// true limits the list to slots that currently hold a token.
			long[] slots = p11.C_GetSlotList(true);
			System.out.println("slots --- "+slots);

			for (int j=0; j<slots.length; j++) 
			{
				System.out.println("---inside loop---");
				CK_TOKEN_INFO tokenInfo = p11.C_GetTokenInfo(slots[j]);
				long session = p11.C_OpenSession(slots[j],PKCS11Constants.CKF_SERIAL_SESSION,null,null);
				System.out.println(" Session ID : "+session);
				CK_SESSION_INFO sessionInfo;
				try {
					sessionInfo = p11.C_GetSessionInfo(session);
				} finally {
					p11.C_CloseSession(session);
				}
				String slot=String.valueOf(sessionInfo.slotID);
				// The serial field is padded with blanks, hence the trim.
				String serial=new String(tokenInfo.serialNumber).trim();
				resp+=slot+":"+serial+"~";
				System.out.println("Slot No : "+sessionInfo.slotID + " serial "+ new String(tokenInfo.serialNumber).toUpperCase().trim());
			}

		}catch(Exception ex){
			ex.printStackTrace();
		}
		return resp;
	}
	
	public static void main(String arg[])
	{
		PKCS11Load test = new PKCS11Load();
		try{
			FileInputStream fis= new FileInputStream("E:/devuser/workspace/project/websocket/tokenconfignew.cfg");
			
			// available() is taken as the whole file size.
			byte dt[]= new byte[fis.available()];
			fis.read(dt);
			fis.close();
			
			String data= new String(dt);
			String resp = test.getTokenId(data);
			System.out.println("resp  "+resp);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}

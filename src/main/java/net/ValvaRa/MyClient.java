/*
 * Sends billing requests to a gateway over one TCP socket: a balance debit and a
 * prepaid-subscriber check. Each request is a frame of fixed-width, right-aligned, space-padded
 * fields behind a four-byte header. The reply is read by polling the input stream every 5 ms until
 * a CRLF arrives or timeout_rtec runs out, and its text is mapped to an int return code. When a
 * write fails, the socket is torn down with disconnect() and reopened with connect() before the
 * write is tried again. When a debit reply times out, debitR resends the same frame until
 * maxRetryTimes sends in total have been made.
 */
package net.ValvaRa;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;

public class MyClient {	
	/**
	 * Socket and streams are shared by every request on this instance and nothing is synchronized,
	 * so one request must finish before the next starts; the reply reader takes whatever bytes are
	 * waiting on the stream.
	 */
	private Socket s = null;
	private OutputStream out = null;
	private InputStream in = null;
	/**
	 * Set by connect(), debit and isPrepaid, and read only in log lines.
	 */
	private long lastUseTime = 0;
	public int currentId = -1;
	
	/**
	 * Written as the raw bl_type byte at offset 44 of a debit frame.
	 */
	public static byte BONUS_BALANCE_DEBIT = 1;
	public static byte MAIN_BALANCE_DEBIT = 0;
	
	
	// timeout (ms) cua ham debit
	public static int timeout_rtec = 30000;
	
	// so lan toi da send goi tin debit
	public int maxRetryTimes = 3;
	
	/**
	 * Read by connect() at the moment the socket is opened, so changes take effect on the next
	 * connect or reconnect.
	 */
	public int port = 6000;
	public String host = "billing-host.example";
	
	/**
	 * The argument count picks the action: one argument runs a prepaid check, two run a debit of
	 * arg[1] on arg[0], and three run a debit only when arg[0] is "debit". The exit code stays 0;
	 * the result is only printed.
	 */
	public static void main(String[] arg){
		try
		{
			MyClient cl = new MyClient();
			// -Dbilling.host points the program at another gateway host
			cl.host = System.getProperty("billing.host", cl.host);
			cl.connect();
			int rt = 0;
			
			if(arg != null){
				if(arg.length == 1){
					String msisdn = arg[0];
					rt = cl.isPrepaid(msisdn, "049029", "001", "001", "155");
					
				}else if(arg.length == 2){
					String msisdn = arg[0];
					String amount = arg[1];
					rt = cl.debit(msisdn, amount, MAIN_BALANCE_DEBIT, "049029", "001", "001", "155", "test 9029");			
					
				}else if(arg.length == 3){
					String command = arg[0];
					String msisdn = arg[1];
					String amount = arg[2];
					if(command.equals("debit")){
						rt = cl.debit(msisdn, amount, MAIN_BALANCE_DEBIT, "049029", "001", "001", "155", "test 9029");
					}else{
						System.out.println(arg.toString());
					}
					
				}else{
					System.out.println(arg.toString());
				}
			}else{
				rt = cl.debit("900000001", "220", MAIN_BALANCE_DEBIT, "049029", "001", "001", "155", "test 9029");
			}
																				
			System.out.println("Return: " + rt);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * On failure it logs and rethrows, leaving the previous fields untouched, so callers' retry
	 * blocks fall through to their next attempt.
	 */
	public void connect()  throws Exception{
		try{
			s = new Socket(host, port);			
			out = s.getOutputStream();
			in = s.getInputStream();
			lastUseTime = System.currentTimeMillis();		
			
		}catch(Exception ex)	{			
			ex.printStackTrace();
			System.out.println("###########################error##########################################");
			System.out.println(lastUseTime + " = " + new Date() );
			System.out.println("MyClient \"Connect\" function Exception: " + ex.getMessage());
			System.out.println("###########################error#########################################");
			throw ex;
		}
	}

	/**
	 * Each close has its own try, so a failing or null stream (for example when connect never
	 * succeeded) is logged and the later closes still run.
	 */
	public void disconnect()  throws Exception{
		try{
			in.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(lastUseTime + " = " + new Date() );
			System.out.println("MyClient \"disconnect\" function Exception: " + e.getMessage());
		}
		
		try{
			out.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(lastUseTime + " = " + new Date() );
			System.out.println("MyClient \"disconnect\" function Exception: " + e.getMessage());
		}
		
		try{
			s.close();
		}catch(Exception e){
			e.printStackTrace();
			System.out.println(lastUseTime + " = " + new Date() );
			System.out.println("MyClient \"disconnect\" function Exception: " + e.getMessage());
		}
	}
	
	public int debit(String msisdn, String price, byte bl_type, String shortcode
					, String spid, String cpid, String contentId, String description, String categoryId)
	{			
		// For example, categoryId "12" and contentId "155" become "12:155", which must still fit
		// the 20-character contentId limit checked in debit.
		String cat_ContentId = categoryId + ":" + contentId;			
		return debit(msisdn, price, bl_type, shortcode, spid, cpid, cat_ContentId, description);
	}
	
	// ham nay tu dong nhay lai su dung 3 connection khac nhau de send goi tin tru cuoc.
	public int debit(String msisdn, String price, byte bl_type, String shortcode
			, String spid, String cpid, String contentId, String description)
	{				
		byte[] bt; 
		int timeout, len, cnt;
		try
		{			
			// A short code of at most four characters gets the "04" prefix, so "9029" becomes
			// "049029"; longer codes pass unchanged.
			if(shortcode.length() <= 4 && !shortcode.startsWith("04"))
				shortcode = "04" + shortcode;
			
			lastUseTime = System.currentTimeMillis();				
			
			// Each field has its own negative code, -2 to -8, so a caller can tell which input was
			// rejected; the limits match the field widths in the frame below.
			if(msisdn == null || msisdn.length() > 20)
				return -2;
			else if(price == null || price.length() > 20)
				return -3;
			else if(shortcode == null || shortcode.length() > 19)
				return -4;
			else if(cpid == null || cpid.length() > 10)
				return -5;
			
			// Only the last three characters of cpid are sent, so "12345" becomes "345".
			if(cpid.length()>3)
				cpid=cpid.substring(cpid.length()-3, cpid.length());				
			
			if(spid == null || spid.length() > 10)
				return -6;
			else if(contentId == null || contentId.length() > 20)
				return -7;
			else if(description == null || description.length() > 15)
				return -8;

			// Layout: header at 0-3, msisdn ending before 24, price before 44, bl_type at 44,
			// shortcode before 64, spid before 74, cpid before 84, contentId before 104, then the
			// description bytes from 104.
			bt = new byte[104 + description.length()];
			for(int i=0; i < bt.length; i++)
				bt[i] = 32; /// 32 = "SPACE", 0x00 = "NULL"
						
			cnt = 0;
			byte[] tmp = msisdn.getBytes();
			// Right-aligns the field so it ends at the slot's last byte; a nine-character msisdn
			// fills bytes 15 to 23 and leaves spaces before it.
			for(int i=24-msisdn.length(); i < 24; i++)	{ 
				bt[i] = tmp[cnt]; cnt++;
			}
			
			cnt = 0;
			tmp = price.getBytes();
			for(int i=44-price.length(); i < 44; i++)	{ 
				bt[i] = tmp[cnt]; cnt++;
			}
			
			bt[44] = bl_type;
			
			cnt = 0;
			tmp = shortcode.getBytes();
			for(int i=64-shortcode.length(); i < 64; i++)
			{
				bt[i] = tmp[cnt]; cnt++;
			}
			
			cnt = 0;
			tmp = spid.getBytes();
			for(int i=74-spid.length(); i < 74; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
			
			cnt = 0;
			tmp = cpid.getBytes();
			for(int i=84-cpid.length(); i < 84; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
			
			cnt = 0;
			tmp = contentId.getBytes();
			for(int i=104-contentId.length(); i < 104; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
			// ISO-8859-1 gives one byte per char, which matches the description.length() used to
			// size the frame.
			tmp = description.getBytes("ISO8859_1");
			for(int i =0; i < tmp.length; i++)
			{
				bt[104 + i] = tmp[i];
			}
			
			// header: two type bytes, then payload length split into hundreds and remainder
			bt[0] = 3;
			bt[1] = 3;
			// With description "test 9029" the frame is 113 bytes, the payload 109, so bt[2] is 1
			// and bt[3] is 9.
			bt[2] = (byte)((bt.length - 4) / 100);
			bt[3] = (byte)((bt.length - 4) % 100);
			
			// The first write runs on the current connection; if out is still null or the socket
			// is broken, it reconnects and writes again, and after a second failed reconnect it
			// returns -1.
			try{
				out.write(bt);
			}catch(Exception e){
				System.out.println(new Date() + " Debit: " + msisdn + " - " + price + "\tError1: " );				
				System.out.println(new Date() + " Exception at MyClient.debit: " + e.getMessage());
				
				System.out.println(new Date() + " " + ".........Retry1...");
				try{
					this.disconnect();
					this.connect();
					out.write(bt);
					
					System.out.println(new Date() + " Retry (lan 1) Debit: " + msisdn + " - " + price + " OK!");
					
				}catch(Exception e2){
					System.out.println(new Date() + " Debit: " + msisdn + " - " + price + "\tError2: " );
					System.out.println(new Date() + " " + ".........Exception at MyClient.debit: " + e2.getMessage());
					
					System.out.println(new Date() + " " + ".........Retry2...");
					try{
						this.disconnect();
						this.connect();
						out.write(bt);
						
						System.out.println(new Date() + " Retry (lan 2) Debit: " + msisdn + " - " + price + " OK!");
						
					}catch(Exception e3){
						System.out.println(new Date() + " Debit: " + msisdn + " - " + price + "\tError3: " );
						System.out.println(new Date() + " " + ".........Exception at MyClient.debit: " + e3.getMessage());
						return -1;
					}
				}
			}
						
			
			// Counts sends made for this frame, so the first send here is number 1 toward
			// maxRetryTimes.
			int retryTimes = 1;
			String srvRtn = "";
			timeout = timeout_rtec;
			
			try{
				byte[] dt = new byte[255];
				
				// Polls available() instead of blocking on read, so the loop can count down
				// timeout between empty polls.
				while(true) {
					len = in.available();
					if(len > 0) {
						len = in.read(dt);
						
						// Chunks are appended until a CRLF appears anywhere in the text, and only
						// then is the prefix checked.
						srvRtn += (new String(dt, 0, len));
						System.out.print(new Date() + " Receiver: " + new String(dt, 0, len));
						if(srvRtn.indexOf("\r\n") != -1){
							// Mapping: "0:" gives 0, the integrity message reconnects and gives 1,
							// "1:" gives the code parsed from the reply, "2:" gives -9999, "-1:"
							// gives -1, and anything else gives 1.
							if(srvRtn.startsWith("0:")){
								return 0; // tru tien thanh cong.
								
							}else if(srvRtn.startsWith("Du lieu khong toan ven")){
								System.out.println(new Date() + " Server close connection => tao lai connection!");
								this.disconnect();
								this.connect();
							
								return 1;
								
							}else if(srvRtn.startsWith("1:")){
								try{
									// The code is the text after " - code:" (eight characters
									// long) with CRLF removed, so "1:... - code:42\r\n" returns
									// 42; text that does not parse returns 1.
									String s = srvRtn.substring(srvRtn.indexOf(" - code:") + 8);
									return Integer.parseInt(s.replaceAll("\r\n", ""));
								}catch(Exception pex){
									return 1;
								}
							}else if(srvRtn.startsWith("2:")){
								return -9999;
							}else if(srvRtn.startsWith("-1:")){
								return -1;
							}else{
								System.out.println(new Date() + " Debit Result: unknown error: " + srvRtn);
								return 1;
							}
						}
					}else{
						Thread.sleep(5);
						// Only sleep time is counted and it is not reset when partial data
						// arrives, so with 30000 ms the timeout fires on the 6001st empty poll.
						timeout-=5;
						// Because timeout drops by 5 from a multiple of 1000, this is true once
						// per whole second, printing one dot per second waited.
						if(timeout % 1000 < 5)
							System.out.print('.');
												
						if(timeout < 0){
							System.out.println(new Date() + " Debit: " + msisdn + " - " + price + "\t"  + "timeout (" + timeout_rtec + " ms)");							
							
							// With maxRetryTimes 3 the chain is debit (send 1), debitR(2),
							// debitR(3), and the third timeout returns 3.
							if(retryTimes < this.maxRetryTimes)
								return debitR(retryTimes+1, bt);								
							else
								return 3;
							
							
						}
					}
				}
			}
			catch(Exception e)
			{
				System.out.println(new Date() + "Loi nhan ket qua tu Server: " + e);
		    	// A failure while reading or during the integrity-message reconnect returns 2, and
		    	// no resend is tried.
		    	return 2;
		    }
		}
		catch(Exception e)
		{
			System.out.println(new Date() + "Debit: " + msisdn + " - " + price + "\tError:" );			
			e.printStackTrace();
		}
		// Reached only when something outside the inner read block throws, such as a null
		// shortcode or an encoding error.
		return -1;		
	}
	
	
	/// tat ca cac ham debitR o duoi deu thu 3 lan send 1 goi tin
	/// va no se tu dong su dung 3 connection khac nhau de send
	public int debitR(int retryTimes, byte[] bt){
		try{
			System.out.println(new Date() + "DebitRecusive: " + retryTimes);
			
			try{
				out.write(bt);
			}catch(Exception e)	{							
				System.out.println(new Date() + "Exception at MyClient.debit: " + e.getMessage());
				
				System.out.println(new Date() + " " + ".........Retry1...");
				try{
					// tao connection moi
					this.disconnect();
					this.connect();
					
					out.write(bt); // send goi tin 1
					
				}catch(Exception e2){								
					System.out.println(new Date() + " " + ".........Exception at MyClient.debit: " + e2.getMessage());
					
					System.out.println(new Date() + " " + ".........Retry2...");
					try{
						this.disconnect();
						this.connect();
													
						out.write(bt);  // send goi tin 2												
					}catch(Exception e3){								
						System.out.println(new Date() + " " + ".........Exception at MyClient.debit: " + e3.getMessage());
						return -1;
					}
				}
			}					
			
			String srvRtn = "";
			
			int timeout = timeout_rtec;
			try
			{
				byte[] dt = new byte[255];
				int len;
				while(true) {
					len = in.available();
					if(len > 0) {
						len = in.read(dt);										
						srvRtn += (new String(dt, 0, len));
						System.out.print(new Date() + " Receiver: " + new String(dt, 0, len));
						if(srvRtn.indexOf("\r\n") != -1){	
							if(srvRtn.startsWith("0:")){
								return 0; // tru tien thanh cong.
								
							}else if(srvRtn.startsWith("Du lieu khong toan ven")){
								System.out.println(new Date() + "Server close connection => tao lai connection!");
								this.disconnect();
								this.connect();
							
								return 1;
								
							}else if(srvRtn.startsWith("1:")){
								try{
									String s = srvRtn.substring(srvRtn.indexOf(" - code:") + 8);
									return Integer.parseInt(s.replaceAll("\r\n", ""));
								}catch(Exception pex){
									return 1;
								}
							}else if(srvRtn.startsWith("2:")){
								return -9999;
							}else if(srvRtn.startsWith("-1:")){
								return -1;
							}else{
								return 1;
							}
						}
					}else{
						Thread.sleep(5);
						timeout-=5;
						if(timeout % 1000 < 5)
							System.out.print('.');
						
						if(timeout < 0){
							// retryTimes rises by one per call, so recursion depth is bounded by
							// maxRetryTimes.
							if(retryTimes < this.maxRetryTimes)
								return debitR(retryTimes+1, bt);								
							else
								return 3;
						}
					}					
				}
			}			
			catch(Exception e)
			{
				System.out.println(new Date() + "Loi nhan ket qua tu Server: " + e);
		    	return 2;
		    }
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return -1;
	}
	
	/**
	 * Returns the integer the gateway sends back; -3 means a send, read or parse failure, and -4 a
	 * reply timeout or a rejected shortcode.
	 */
	public int isPrepaid(String msisdn, String shortcode, String spid, String cpid, String contentId)
	{			
		try
		{
			int len;
		
			if(shortcode.length() <= 4 && !shortcode.startsWith("04"))
				shortcode = "04" + shortcode;
		
			lastUseTime = System.currentTimeMillis();				
			
			if(msisdn == null || msisdn.length() > 20)
				return -2;
			else if(shortcode == null || shortcode.length() > 19)
				return -4;
			else if(cpid == null || cpid.length() > 10)
				return -5;
			
			if(cpid.length()>3)
				cpid=cpid.substring(cpid.length()-3, cpid.length());
			
			if(spid == null || spid.length() > 10)
				return -6;
			else if(contentId == null || contentId.length() > 20)
				return -7;

			// Layout: header at 0-3, msisdn ending before 24, shortcode before 44, spid before 54,
			// cpid before 64, contentId before 84; there is no price, balance type or description.
			byte[] bt = new byte[84];
			for(int i=0; i < bt.length; i++)
				bt[i] = 32; /// 32 = "SPACE", 0x00 = "NULL"
		
			int cnt = 0;
			byte[] tmp = msisdn.getBytes();
			for(int i=24-msisdn.length(); i < 24; i++)
			{ 
				bt[i] = tmp[cnt]; cnt++;
			}
		
			cnt = 0;
			tmp = shortcode.getBytes();
			for(int i=44-shortcode.length(); i < 44; i++)
			{
				bt[i] = tmp[cnt]; cnt++;
			}
		
			cnt = 0;
			tmp = spid.getBytes();
			for(int i=54-spid.length(); i < 54; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
		
			cnt = 0;
			tmp = cpid.getBytes();
			for(int i=64-cpid.length(); i < 64; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
		
			cnt = 0;
			tmp = contentId.getBytes();
			for(int i=84-contentId.length(); i < 84; i++)
			{	
				bt[i] = tmp[cnt]; cnt++;
			}
		
			// header: two type bytes, then payload length split into hundreds and remainder
			bt[0] = 3;
			bt[1] = 4;
			// The 84-byte frame has an 80-byte payload, so bt[2] is 0 and bt[3] is 80.
			bt[2] = (byte)((bt.length - 4) / 100);
			bt[3] = (byte)((bt.length - 4) % 100);
		
			/// write data
			try{
				// Unlike debit, only one reconnect is tried here; a second write failure returns
				// -3.
				out.write(bt);
			} 
		catch(Exception e)
		{
			System.out.println(new Date() + " isPrepaid: " + msisdn + " - Error1: " );
			System.out.println(new Date() + " Exception at MyClient.debit: " + e.getMessage());
			
			System.out.println(new Date() + " .........Retry1 check isPrepaid...");
			try{
				this.disconnect();
				this.connect();
				out.write(bt);
				
				System.out.println(new Date() + " Retry (lan 1) isPrepaid: " + msisdn + " - OK!");
				
			}catch(Exception e2){
				e2.printStackTrace();
				System.out.println(new Date() + " isPrepaid: " + msisdn + " - Error2: " );
				System.out.println(new Date() + " "  + ".........Exception at MyClient.debit: " + e2.getMessage());				
				
				System.out.println(new Date() + " .........Retry2 check isPrepaid...");
				return -3;
			}
		}
		
		
			String srvRtn = "";			
			int timeout = timeout_rtec;
			
			try
			{
			
				byte[] dt = new byte[255];
			
				while(true) {
					len = in.available();
					
					if(len > 0) 
					{
						len = in.read(dt);					
						srvRtn += (new String(dt, 0, len));
						
						System.out.print(new Date() + " Receiver: " + new String(dt, 0, len));
						
						if(srvRtn.indexOf("\r\n") != -1){							
							int rs;
							try{
								// The whole reply, not a prefixed part, must be a bare integer
								// once CRLF is removed; any other text returns -3.
								rs = Integer.parseInt(srvRtn.replaceAll("\r\n", ""));
							}catch(Exception pex){
								pex.printStackTrace();
								return -3;
							}							
							return rs;
						}
						
					} else
					{				
						Thread.sleep(5);
						timeout-=5;
						if(timeout % 1000 < 5)
							
							System.out.print('.');
						
						if(timeout < 0){
							System.out.println(new Date() + " isPrepaid: " + msisdn + " - timeout (" + timeout_rtec + " ms)");
							// A timed-out check is not resent; the caller gets -4.
							return -4;
						}
					}
				}
			}
			catch(Exception e)
			{
				System.out.println(new Date() + "Loi nhan ket qua tu Server: " + e);
		    	return -3;
			}
		}
		catch(Exception e)
		{
			System.out.println(new Date() + "isPrepaid: " + msisdn + " - Error:" );			
			e.printStackTrace();
		}
		return -3;		
	}
}

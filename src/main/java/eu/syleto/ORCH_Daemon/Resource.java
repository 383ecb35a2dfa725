package eu.syleto.ORCH_Daemon;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public class Resource {
	/**
	 * Replaces the single row in ORCH_RISORSE with the current CPU and disk usage.
	 */
	public static void wrt_Resources(String disk) {
			
			System.out.println("\n################################ Begin wrt_Resources");
			

			////TIMESTAMP%%%%%%%%%%%%%
			Date dateObj = new Date(System.currentTimeMillis());
			// ".000" is a literal, so milliseconds are always written as zero.
			SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.000");

			String timestamp = myFmt.format(dateObj);

			
			
			System.out.println("Timestamp: "+timestamp);
			//////USO DISCO
				File file = new File(disk);
				float freeSpace = file.getUsableSpace();
				float totalSpace = file.getTotalSpace();
				// Example: total 500, free 125 gives (375*100)/500 = 75.0. If getTotalSpace
				// returns 0, as it does for a path that is not a partition, the result is NaN (written as NULL).
				float diskUsage = (((totalSpace-freeSpace)*100) / totalSpace);
				
				System.out.println("Disk Usage: "+diskUsage+" %");
				
			////USO CPU
				float CPU_usage = -1;
				try {
					// CPU_usage stays -1 if the MBean lookup throws, and it is NaN when no reading
					// is available (written as NULL).
					CPU_usage = (float) getSystemCpuLoad();
					System.out.println("CPU Usage (system): "+CPU_usage+" %");
				} catch (Exception e) {
					e.printStackTrace();					
				}
				

		Connection CONN = null;
		Statement STMT = null;
		
	try {
					System.out.println("Begin");
					Class.forName(Main.JDBC_DRIVER);

		
				    System.out.println("Connecting to database...");
				    CONN = DriverManager.getConnection(Main.JDBconn);
				    System.out.println("Creating statement...");
				    STMT = CONN.createStatement();
		
				    ///// rigenera la tabella
				    STMT.execute("TRUNCATE TABLE ORCH_RISORSE");
				 String qry = "INSERT INTO ORCH_RISORSE (d_survey,p_CPU,p_Disk) VALUES\r\n"
							+ "           ('"+timestamp+"', "+(Float.isNaN(CPU_usage) ? "NULL" : CPU_usage)+", "+(Float.isNaN(diskUsage) ? "NULL" : diskUsage)+")";
						    System.out.println(qry);
					 STMT.execute(qry);

					    STMT.close();
					    CONN.close();
		
				} catch (SQLException se) {
				    System.out.println("Handle errors for JDBC");
				    se.printStackTrace();
				} catch (Exception e) {
				    e.printStackTrace();
				    System.out.println("Handle errors for Class.forName");

				} finally {
				    try {
				        if (STMT != null)
				            STMT.close();
				    } catch (SQLException se2) {
				        se2.printStackTrace();
				    }
				    try {
				        if (CONN != null)
				            CONN.close();
				    } catch (SQLException se) {
				        se.printStackTrace();
				    }// end finally try
				} // fine try generale
			 System.out.println("################################ End wrt_Resources");
	}
	/**
	 * Reads the system-wide SystemCpuLoad, a fraction from 0 to 1. It is truncated to a percentage
	 * with one decimal, e.g. 0.4567 gives 456 / 10.0 = 45.6.
	 */
	private static double getSystemCpuLoad() throws Exception {

	    MBeanServer mbs    = ManagementFactory.getPlatformMBeanServer();
	    ObjectName name    = ObjectName.getInstance("java.lang:type=OperatingSystem");
	    AttributeList list = mbs.getAttributes(name, new String[]{ "SystemCpuLoad" });

	    if (list.isEmpty())     return Double.NaN;

	    Attribute att = (Attribute)list.get(0);
	    Double value  = (Double)att.getValue();

	    // -1 means no value is available
	    if (value == -1.0)      return Double.NaN;
	    // returns a percentage value with 1 decimal point precision
	    return ((int)(value * 1000) / 10.0);
	}
}

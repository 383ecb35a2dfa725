/*
 * Drives externally run shell scripts through database tables. Each static method loads
 * Main.JDBC_DRIVER, opens its own connection from Main.JDBconn, runs its SQL and closes the
 * connection. launchProcesses starts the scripts of rows flagged f_Lancio='S'. updProcesses reads
 * the shell log to record PIDs, times and outcomes and flags the next sequence. killProcesses
 * interrupts rows in state 'F'. The run-processes table is the shared state: launching leaves
 * f_Lancio set, and updProcesses later clears it and sets state 'L'. Errors are only printed and
 * each method returns normally.
 */
package eu.syleto.ORCH_Daemon;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Processes {

	
	/**
	 * Runs five steps in order: rebuild the snapshot table, record launch data, record end data
	 * (log type 'T' only), flag the next sequence (also 'T' only), and set the outcome text. Each
	 * update of tbOutRunProcesses stamps d_Update with Main.d_Update plus ".000". That shared
	 * stamp is how the last step picks out the rows touched in this pass.
	 */
	public static void updProcesses(String tbInShell, String logType, String tbOutProcesses, String tbOutRunProcesses) {

			Connection CONN = null;
			Statement STMT = null;
			System.out.println("\n################################ Begin updProcesses");

		try {

			Class.forName(Main.JDBC_DRIVER);

			    ///////////////////////////////////////////////////
			    //// CONNESSIONE AL DATABASE
			    //////////////////////////////////////////////////
			    System.out.println("Connecting to database...");
						        
						        
			  CONN = DriverManager.getConnection(Main.JDBconn);
			        	
			  System.out.println("Creating statement...");
			  STMT = CONN.createStatement();
			 
			 // The snapshot is rebuilt from scratch on each call. With JDBC's default auto-commit,
			 // a failure in the insert below leaves it empty.
			 String qry = "TRUNCATE TABLE "+ tbOutProcesses;
			 System.out.println("\n"+qry);
			 STMT.execute(qry);
			       
			/////outProcessi: processi in corso con i campi d_Inizio e d_Fine presi dal log delle shell
			 qry = "insert into " + tbOutProcesses + " "
					+"select S.c_Contesto, S.c_Run, S.c_Catena, S.c_Fase, S.c_processo, S.n_Sequenza,\r"  
					+ "       S.f_Lancio, S.f_Verifica, D.n_PID, D.n_ReturnCode, "
					+ "       coalesce(S.d_Inizio, D.d_LogShell) as d_Inizio, coalesce(S.d_Fine, D.d_LogShell) as d_Fine "
					+ "from "+ tbOutRunProcesses + " S\r inner Join "
					+ tbInShell+" D\r"
					+ "     on S.c_Run=D.c_Run and S.x_Shell=D.x_Shell\r"
					+"     where COALESCE(S.c_Stato, ' ') not in ('T', 'E', 'I') and S.d_Fine IS NULL "
					+ "order by S.c_Contesto, S.c_Run, S.c_Catena, S.n_Sequenza";
					
					// Only unfinished rows are taken: state not 'T', 'E' or 'I', and d_Fine still
					// NULL. Because of the coalesce, a log row with a d_LogShell time fills both
					// d_Inizio and d_Fine when the run row has neither.
					System.out.println( qry );
					STMT.execute(qry);

		/// INNANZITUTTO METTO i DATI dei processi appena lanciati (d_Inizio e n_PID) nelle tabelle 
					qry = "update " + tbOutRunProcesses + " "
			    			+ "set c_Stato='L', d_Inizio=Q.d_Inizio, n_PID=Q.n_PID, f_Lancio=NULL, "
			    			+ "d_Update='"+Main.d_Update+".000' "//aggiungo quindi i millisecondi
			    			+ "from ("
			    			+ "select S.c_Contesto, S.c_Run, S.n_Sequenza, S.d_Inizio, S.n_PID \r"
			    			+ "from "+ tbOutProcesses+" S "
			    			+ "where d_Inizio is not NULL and n_PID is not NULL"
			    			+ ") Q "
			    			+ "where "+ tbOutRunProcesses+".c_Contesto=Q.c_Contesto and "+ tbOutRunProcesses+".c_Run=Q.c_Run and "+ tbOutRunProcesses+".n_Sequenza=Q.n_Sequenza";
		    		
					// Clearing f_Lancio together with setting state 'L' keeps launchProcesses from
					// starting the same row again. Rows are matched on c_Contesto, c_Run and
					// n_Sequenza.
					System.out.println("\n" + qry);
			        STMT.execute(qry);

			    		
/////// MI OCCUPO SOLO DEI PROCESSI che stanno in   logTyp==T
			    
			 if (logType.equals("T")) {	
		/// INSERISCO DATI TERMINALI
		    		qry = "update " + tbOutRunProcesses + " "
		    			+ "set c_Stato=iif(Q.n_ReturnCode=0, 'T', 'E'), "
		    			+ "c_Esito=iif(Q.n_ReturnCode=0, 'Terminato correttamente', 'Terminato con Errore'), "
		    			+ "d_fine=Q.d_Fine, n_ReturnCode=Q.n_ReturnCode, "
		    			+ "d_Update='"+Main.d_Update+".000' "//aggiungo i millisecondi
		    			+ "from ("
		    			+ "select S.c_Contesto, S.c_Run, S.n_Sequenza, S.d_Fine, S.n_ReturnCode \r"
		    			+ "from "+ tbOutProcesses+" S "
		    			+ "where d_Fine is not NULL and n_ReturnCode is not NULL"
		    			+ ") Q "
		    			+ "where "+ tbOutRunProcesses+".c_Contesto=Q.c_Contesto and "+ tbOutRunProcesses+".c_Run=Q.c_Run and "+ tbOutRunProcesses+".n_Sequenza=Q.n_Sequenza";
		    		
				// Return code 0 gives state 'T', and any other value gives 'E'. A null logType
				// makes equals throw before this point, after the earlier updates are already
				// applied.
				System.out.println("\n" + qry);
		        STMT.execute(qry);
			     				        
				/// siamo pronti per lo step successivo: flaggo per il lancio la sequenza seguente
		qry = "update " + tbOutRunProcesses + " "
		    			+ "set f_Lancio='S', "
		    			+ "d_Update='"+Main.d_Update+".000' "//aggiungo millisecondi
		    			+ "from ("
		    			+ "select S.c_Contesto, S.c_Run, (max(S.n_Sequenza)+1) as n_Sequenza\r"
		    			+ "from "+ tbOutRunProcesses+" S "
		    			+ "where d_Fine is not NULL and n_ReturnCode = 0 "
		    			+ "     and (S.f_PntVerifica != 'S' or S.f_Verifica = 'S') "
		    			+"group by S.c_Contesto, S.c_Run) Q "
		    			+ "where "+ tbOutRunProcesses+".c_Contesto=Q.c_Contesto and "+ tbOutRunProcesses+".c_Run=Q.c_Run and "+ tbOutRunProcesses+".n_Sequenza=Q.n_Sequenza and "
		    			+ tbOutRunProcesses+".c_Stato IS NULL";
		    		
				// For each context and run, the highest sequence that finished with code 0 is
				// taken and one is added. Only a row with that number and no state gets
				// f_Lancio='S'. Example: sequences 1 and 2 ended with 0, so row 3 is flagged.
				// Under SQL NULL rules, a row with f_PntVerifica NULL counts only if f_Verifica is
				// 'S'.
				System.out.println("\n" + qry);
		        STMT.execute(qry);
		        		        
			 }
			 
			 
			 ////// esito in base al return code delle righe aggiornate in questo giro
	        qry = "update " + tbOutRunProcesses + " "
	        			+ "set c_Esito=( CASE  \r\n"
	        			+ "         WHEN (n_ReturnCode IS NULL) THEN NULL  \r\n"
	        			+ "         WHEN (n_ReturnCode < 0) THEN 'Terminato con Errore'  \r\n"
	        			+ "         WHEN (n_ReturnCode = 0) THEN 'Terminato correttamente'  \r\n"
	        			+ "         WHEN (n_ReturnCode <= 4) THEN 'Terminato con Warning'  \r\n"
	        			+ "         ELSE 'Terminato con Errore'  \r\n"
	        			+ "       END  \r\n"
	        			+ "    ) "
	        			+ "from "+ tbOutRunProcesses + " S "
	        			+ "where S.d_Update = '"+Main.d_Update+".000'";
			
			    // Maps the return code to text. NULL gives no text, below 0 gives error, 0 gives
			    // correct, 1 to 4 gives warning, and anything else gives error. Example: 3 gives
			    // 'Terminato con Warning' and 8 gives 'Terminato con Errore'. This adds the
			    // warning band that the 'T' step above does not have.
			    System.out.println("\n" + qry);
			    STMT.execute(qry);

			    // The finally block closes these again. Closing an already closed JDBC object has
			    // no effect.
			    STMT.close();
			    CONN.close();

			} catch (SQLException se) {
							        
			    System.out.println("Handle errors for JDBC");
			    se.printStackTrace();
			} catch (Exception e) {
							        
			    e.printStackTrace();

			    System.out.println("Handle errors for Class.forName");

			} finally {
			    // Each resource is closed in its own try, so a failure closing the statement still
			    // lets the connection close.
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
		 System.out.println("################################ End updProcesses");
		}


	
	/**
	 * Starts one script per selected row and changes nothing in the database. Rows must have
	 * f_Lancio='S', f_Verifica not 'N' and state not 'T'.
	 */
	public static void launchProcesses(String tbInRunProcesses) {

			Connection CONN = null;
			Statement STMT = null;
			System.out.println("\n################################ Begin launchProcesses");

		try {

			Class.forName(Main.JDBC_DRIVER);

			    ///////////////////////////////////////////////////
			    //// CONNESSIONE AL DATABASE
			    //////////////////////////////////////////////////
			    System.out.println("Connecting to database...");
						        
						        
			  CONN = DriverManager.getConnection(Main.JDBconn);
			        	
			  System.out.println("Creating statement...");
			  STMT = CONN.createStatement();
			  
			  /// cerco le catene/processi con f_Lancio == S e la loro rundate
			  /// (rundate del processo, altrimenti quella valida per 'Tutti', altrimenti la data odierna)
			  		
			  String qry = "SELECT COALESCE(B.rundate, C.rundateTutti, GETDATE()) as d_rundate, A.c_Run, A.x_Shell FROM "
			  							+ "(SELECT c_Run, x_Shell, c_Catena, c_Processo FROM " + tbInRunProcesses + " "
			  							+ "WHERE f_Lancio='S' AND COALESCE(f_Verifica, ' ') != 'N' AND COALESCE(c_Stato, ' ') != 'T') A "
			  							+"LEFT JOIN "
			  							+ "(SELECT x_Valore AS rundate, c_Run, c_Catena, c_Processo FROM ORCH_PARAMETRI "
			  							+ "\t\t      JOIN ORCH_INPUT ON c_SetParametri = x_Input AND c_Chiave='rundate') B "
			  							+"                ON A.c_Run = B.c_Run AND A.c_Catena = B.c_Catena AND A.c_Processo = B.c_Processo  "
			  							+"LEFT JOIN (SELECT x_Valore AS rundateTutti, c_Run, c_Catena FROM ORCH_PARAMETRI "
			  							+ "           JOIN ORCH_INPUT ON c_SetParametri = x_Input AND c_Chiave='rundate' AND c_Processo='Tutti') C "
			  							+"                ON A.c_Run = C.c_Run AND A.c_Catena = C.c_Catena;";
			  // The rundate comes from the process's own 'rundate' parameter. Failing that, it
			  // comes from the chain's parameter for process 'Tutti', and failing that, from the
			  // current server time. So d_rundate is never NULL here.
			  System.out.println("\n"+qry);
			   ResultSet rs = STMT.executeQuery(qry);
			   
			   String c_Run = "";
			   String x_Shell = "";
			   String d_rundate ="";
			   
			   String cmd=" ";
			   // The host OS name, read once, decides between the .bat and .sh wrappers for every
			   // row.
			   String osname = System.getProperty("os.name");

			    System.out.println(osname);
			    int lanciati = 0;
				while (rs.next()) {	
					c_Run = rs.getString("c_Run");
					x_Shell=rs.getString("x_Shell");
					
					// Dashes are removed and the first eight characters kept. A value shaped
					// year-month-day with dashes becomes eight digits followed by nothing else. A
					// value shorter than eight characters after stripping throws, ends the loop,
					// and is caught by the generic handler.
					d_rundate = rs.getString("d_rundate").replaceAll("-", "").substring(0,8);
					System.out.println("d_rundate... "+d_rundate);
				
					cmd=" ";					
					String[] cmdArgs;
					if (osname.contains("Win")) {
						String x_ShellWin = x_Shell.replace(".sh", ".bat");
						// Wrapper arguments are: script path, original .sh name, eight-digit
						// rundate and run code. On Windows only the script path uses the .bat
						// name.
						cmdArgs = new String[] { Main.shellPath+"/"+"o.bat", Main.shellPath+"/"+x_ShellWin, x_Shell, d_rundate, c_Run };
					}
					else {
						cmdArgs = new String[] { Main.shellPath+"/"+"o.sh", Main.shellPath+"/"+x_Shell, x_Shell, d_rundate, c_Run };
					}
					cmd = String.join(" ", cmdArgs);

					// Passing an array runs the wrapper directly without a shell parsing the line.
					// exec returns as soon as the process starts, and its output is not read here.
					Runtime.getRuntime().exec(cmdArgs);
					System.out.println("Eseguito: "+cmd);
					
					lanciati++;
				}
		 

			    STMT.close();
			    CONN.close();
			    
			    System.out.println("Lanciati n. "+lanciati+" processi!");
			    
			}
			catch (IOException ioe) {
				System.out.println("Handle errors for IO Exception");
			    ioe.printStackTrace();
			}
			catch (SQLException se) {
							        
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
		 System.out.println("################################ End launchProcesses");
	}

	/**
	 * For each distinct PID and shell pair in state 'F', sends an interrupt on non-Windows hosts
	 * and marks the rows as interrupted by the user. The rows are marked whether or not a signal
	 * was sent.
	 */
	public static void killProcesses(String tbInRunProcesses) {

				Connection CONN = null;
				Statement STMT = null;
				System.out.println("\n################################ Begin killProcesses");

			try {

				Class.forName(Main.JDBC_DRIVER);

				    ///////////////////////////////////////////////////
				    //// CONNESSIONE AL DATABASE
				    //////////////////////////////////////////////////
				    System.out.println("Connecting to database...");
							        
							        
				  CONN = DriverManager.getConnection(Main.JDBconn);
				        	
				  System.out.println("Creating statement...");
				  STMT = CONN.createStatement();
				  
				  // distinct stops several 'F' rows sharing a PID and shell from being signalled
				  // more than once.
				  String qry = "select distinct n_PID, x_Shell from "+tbInRunProcesses+" where c_Stato = 'F'";

				  System.out.println("\n"+qry);
				   ResultSet rs = STMT.executeQuery(qry);
				   
				   String n_PID = "";
				   String x_Shell = "";

				   
				   String cmd=" ";
				   String osname = System.getProperty("os.name");
				   String iqry="";

				    int terminati = 0;
					while (rs.next()) {	
						n_PID = rs.getString("n_PID");
						x_Shell=rs.getString("x_Shell");
						
												
						cmd=" ";					
						String[] cmdArgs = null;
						// su Windows non viene lanciato nessun comando di kill
						if (!osname.contains("Win")) {
							// The negative PID sends SIGINT to the whole process group, which
							// reaches the children of the shell too. "--" keeps kill from reading
							// it as an option (procps reads "-INT -1234" as kill(-1, SIGINT)).
							cmdArgs = new String[] { "kill", "-INT", "--", "-"+n_PID };
							cmd = String.join(" ", cmdArgs);
						}
						
						if (cmdArgs != null) {
							Runtime.getRuntime().exec(cmdArgs);
						}
						// On Windows, cmd stays a single space and no process is signalled, but
						// the update below still runs.
						System.out.println("Cmd: "+cmd);
						
						
						/// segno il processo come interrotto dall'utente
						{
				          
				            // The match is on PID and shell only, not state. Every row with that
				            // pair becomes 'I', including rows not in state 'F'.
				            iqry = "UPDATE " + tbInRunProcesses + " SET "
				            		+ "c_Stato='I', d_Fine=CURRENT_TIMESTAMP, d_Update=CURRENT_TIMESTAMP, "
				            		+ "c_Esito='Interrotto dall''utente'\r\n"
				            		+ " WHERE n_PID = ? and x_Shell = ?";
				            PreparedStatement STMT2 = CONN.prepareStatement(iqry);
				            STMT2.setString(1, n_PID);
				            STMT2.setString(2, x_Shell);
				            STMT2.execute();

				            STMT2.close();

						}

						
						terminati++;
					}
					

				    STMT.close();
				    CONN.close();
				    
				    System.out.println("Terminati n. "+terminati+" processi!");
				    
				}
				catch (IOException ioe) {
					System.out.println("Handle errors for IO Exception");
				    ioe.printStackTrace();
				}
				catch (SQLException se) {
								        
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
			 System.out.println("################################ End killProcesses");
		}

}

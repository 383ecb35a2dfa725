/*
 * Reloads a database table from a shell log file: it empties the table, parses launch lines
 * containing "Eseguo" and, when logType is "T", completion lines containing "Eseguita", and
 * inserts one row per line flagged 'L' or 'T'. It then deletes rows that a later entry for the
 * same x_Shell and c_Run has superseded. readLogshell opens its own JDBC connection from
 * Main.JDBC_DRIVER and Main.JDBconn, so Main.get_Properties must have run first. The log file is
 * emptied after reading only when logType is "T".
 */
package eu.syleto.ORCH_Daemon;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

public class Logshell {

    /**
     * tbOutShell is concatenated into every statement, so it must be a plain table name; the same
     * table is truncated, filled and pruned in that order on one connection.
     */
    public static void readLogshell (String logFile, String logType, String tbOutShell){
        Connection CONN = null;
        Statement STMT = null;

        System.out.println("\n################################ Begin readLogShell logType=" + logType);
        try {
            //STEP 1: Register JDBC driver
            Class.forName(Main.JDBC_DRIVER);

            //STEP 2: Open a connection
            System.out.println("Connecting to database...");
            System.out.println(Main.JDBconn);
            CONN = DriverManager.getConnection(Main.JDBconn);

            //STEP 3: Execute a query
            System.out.println("Creating statement...");
            STMT = CONN.createStatement();

            //STEP 4: TRUNCATE LOGSHELL
            String truncateLogshell = "TRUNCATE TABLE "+ tbOutShell;
            System.out.println(truncateLogshell);
            // Truncating first means the table reflects only the lines in the current log file,
            // plus anything kept by the pruning below.
            STMT.execute(truncateLogshell);

            //STEP 5: LOAD LOG

            //lettura file logshell
            // Open the log file
            try (FileInputStream fstream = new FileInputStream(logFile)) {
                BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                String strLine;

                String v_x_Shell="";
                String v_c_Run = "";

                // Read File Line By Line
                while ((strLine = br.readLine()) != null)   {

                    System.out.println("strline="+strLine);
                    // The launch check runs before the logType branch, so launch lines are stored
                    // for any logType; "Eseguita" does not contain "Eseguo", so completion lines
                    // fall through to the else branch.
                    if(strLine.indexOf("Eseguo") > -1){
                        String []split = strLine.split(" ");

                        // Fields are taken by position after splitting on single spaces (shell at
                        // token 4, run at 6, PID at 9, date at 11, time at 12). A shorter line
                        // throws ArrayIndexOutOfBoundsException, which the catch below reports,
                        // and the rest of the file and both deletes are skipped.
                        v_x_Shell = split[4];
                        v_c_Run = split[6];
                        String v_PID = split[9];
                        // For example, if the time is written as " 9:05:00" after the date's
                        // separating space, the split gives "" at token 12 and "9:05:00" at 13, so
                        // time becomes "09:05:00".
                        String time = split[12];
                        // single-digit hours leave an empty token: pad with a leading zero
                        if (time.isEmpty())
                            time = "0" + split[13];

                        // Dashes are removed from the date, so a yyyy-MM-dd date becomes yyyyMMdd,
                        // followed by the time and ".000 "; on Windows the dashed date is kept.
                        String v_d_LogShell = split[11].replace("-","")+ " " + time + ".000 ";
                        String osname = System.getProperty("os.name");
                        if (osname.contains("Win"))
                            v_d_LogShell = split[11]+ " " + time + ".000 ";

                        if(v_PID == null)
                            v_PID = "0";

                        // A launch row gets flag 'L', the PID and a NULL return code; the values
                        // are bound as strings.
                        String sql_values = "?, ?, ? , 'L', ?, NULL)";
                        String sql_insert = "INSERT INTO "+ tbOutShell + "(" +
                                "x_Shell, c_Run, d_LogShell, f_LogShell, n_PID, n_ReturnCode" +")" +
                                " VALUES ( "+sql_values;
                        System.out.println(sql_insert);
                        try (PreparedStatement pstmt = CONN.prepareStatement(sql_insert)) {
                            pstmt.setString(1, v_x_Shell);
                            pstmt.setString(2, v_c_Run);
                            pstmt.setString(3, v_d_LogShell);
                            pstmt.setString(4, v_PID);
                            pstmt.execute();
                        }
                    }else if (logType.equals("T")){
                        if(strLine.indexOf("Eseguita") > -1){
                            String []split = strLine.split(" ");

                            v_x_Shell = split[4];
                            v_c_Run = split[6];
                            // Completion lines carry the return code at token 9, the position
                            // where launch lines carry the PID.
                            String v_ReturnCode = split[9];
                            String time = split[12];
                            // single-digit hours leave an empty token: pad with a leading zero
                            if (time.isEmpty())
                                time = "0" + split[13];

                            String v_d_LogShell = split[11].replace("-","") + " " + time + ".000 ";
                            String osname = System.getProperty("os.name");
                            if (osname.contains("Win"))
                                v_d_LogShell = split[11] + " " + time + ".000 ";

                            // A completion row gets flag 'T', a NULL PID and the return code.
                            String sql_values = "?, ?, ? , 'T', NULL, ?)";
                            String sql_insert = "INSERT INTO "+ tbOutShell + "(" +
                                    "x_Shell, c_Run, d_LogShell, f_LogShell, n_PID, n_ReturnCode" + ")" +
                                    " VALUES ( "+sql_values;
                            System.out.println(sql_insert);
                            try (PreparedStatement pstmt = CONN.prepareStatement(sql_insert)) {
                                pstmt.setString(1, v_x_Shell);
                                pstmt.setString(2, v_c_Run);
                                pstmt.setString(3, v_d_LogShell);
                                pstmt.setString(4, v_ReturnCode);
                                pstmt.execute();
                            }
                        }
                    }


                }
                //Close the input stream
                fstream.close();
                //empty the logshell file
                if (logType.equals("T"))
                    new FileOutputStream(logFile).close();

                // Removes completion rows that are not the latest entry of any kind for their
                // shell and run. For example, with a launch at 10:00, a completion at 10:05 and a
                // relaunch at 10:10, the 10:05 completion is deleted.
                String delete_sql =
                        "delete from "+tbOutShell+" " +
                        "from "+tbOutShell+" L LEFT OUTER JOIN" +
                        "(select S.x_Shell, S.c_Run, max(S.d_LogShell) as d_LogShell "+
                        "from "+tbOutShell+" S group by S.x_Shell, S.c_Run) Q " +
                        "on L.x_Shell = Q.x_Shell and L.c_Run = Q.c_Run and L.d_LogShell = Q.d_LogShell " +
                        "where Q.x_Shell is NULL and Q.c_Run is NULL and L.n_ReturnCode IS NOT NULL";
                System.out.println("\n"+delete_sql);
                STMT.execute(delete_sql);

                // The maximum here counts only launch rows, so older launches are deleted and only
                // the latest launch per shell and run stays. For example, launches at 10:00 and
                // 10:10 leave only the 10:10 row.
                delete_sql =
                        "delete from "+tbOutShell+" " +
                        "from "+tbOutShell+" L LEFT OUTER JOIN" +
                        "(select S.x_Shell, S.c_Run, max(S.d_LogShell) as d_LogShell "+
                        "from "+tbOutShell+" S " +
                        " where S.n_PID IS NOT NULL " +
                        "group by S.x_Shell, S.c_Run)" +
                        " Q on L.x_Shell = Q.x_Shell and L.c_Run = Q.c_Run and L.d_LogShell = Q.d_LogShell " +
                        "where Q.x_Shell is NULL and Q.c_Run is NULL and L.n_PID IS NOT NULL";
                System.out.println("\n"+delete_sql);
                STMT.execute(delete_sql);

            }catch (Exception e){//Catch exception if any
                // A missing log file, a parse error or a failed insert or delete ends up here and
                // is only printed. Execution continues to the close calls, so a missing file
                // leaves the table truncated and empty.
                System.err.println("Error: " + e.getMessage());
            }

            //STEP 6: Clean-up environment
            STMT.close();
            // The finally block closes both objects again; closing an already closed JDBC
            // Statement or Connection has no effect.
            CONN.close();
        } catch(SQLException se) {
            //Handle errors for JDBC
            System.out.println("Handle errors for JDBC");
            se.printStackTrace();
        } catch(Exception e) {
            //Handle errors for Class.forName
            e.printStackTrace();
            System.out.println("Handle errors for Class.forName");
        } finally {
            //finally block used to close resources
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
            }//end finally try
        }//end try
        System.out.println("\n################################ End readLogShell logType=" +logType);
    }
}

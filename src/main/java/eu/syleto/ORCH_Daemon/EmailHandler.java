package eu.syleto.ORCH_Daemon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class EmailHandler {

    protected static String mail_sender;
    protected static String pswd_sender;

    /* Send an email with the configured sender account */
    private static boolean sendMail(String recipient, String subject, String message) {
        Session session = Session.getDefaultInstance(Main.properties, new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(mail_sender, pswd_sender);
            }
        });
        // instantiate a MimeMessage object and pass the session object
        MimeMessage email = new MimeMessage(session);
        try {
            // Set the from, to, subject and message fields
            email.setFrom(new InternetAddress(mail_sender));
            email.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient));
            email.setSubject(subject);
            email.setText(message);
            Transport.send(email);
            System.out.println("Message sent successfully!");
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    /* Send a single email, used to test the mail service */
    public static void testMail(String recipient, String subject, String message) {
        sendMail(recipient, subject, message);
    }

    /* Query the processes updated in this cycle and send their outcome to the linked email addresses */
    public static void writeMail(String tbInRunProcesses, String tbInRunEmail) {
        Connection CONN = null;
        Statement STMT = null;


        try {
            //STEP 1: Register JDBC driver
            System.out.println("writeMail: Begin");
            Class.forName(Main.JDBC_DRIVER);
            //STEP 2: Open a connection
            System.out.println("Connecting to database...");
            CONN = DriverManager.getConnection(Main.JDBconn);

            //STEP 3: Execute a query
            System.out.println("Creating statement...");
            STMT = CONN.createStatement();


            String qry = "SELECT mail.x_email, runp.c_Contesto, runp.c_Run, runp.c_Processo, \r\n" +
                    "	runp.d_Inizio, runp.d_Fine, runp.c_Esito, runp.n_PID, runp.n_ReturnCode, \r\n" +
                    "	runp.c_Stato, runp.f_Lancio\r\n" +
                    "	FROM "+tbInRunEmail+" as mail JOIN "+tbInRunProcesses+" as runp \r\n" +
                    "   ON mail.c_Contesto = runp.c_Contesto and mail.c_Run = runp.c_Run" +
                    "   WHERE runp.d_Update = '"+Main.d_Update+".000'";

            System.out.println(qry);
            ResultSet rs = STMT.executeQuery(qry);

            String recipient = " ", subject = "Esito processi", message = "";

            //STEP 4: Extract data from result set
            while(rs.next()){
                System.out.println(rs.getString("c_Stato"));
                // riga solo flaggata per il lancio: nessun esito da inviare
                if (rs.getString("c_Stato") == null)
                    continue;
                message = "Sessione: "+rs.getString("c_Contesto");
                message = message + "\n" + "Processo: " + rs.getString("c_Processo");
                // se processo lanciato
                if (rs.getString("c_Stato").equals("L")) {
                    message = message + "\nProcesso lanciato in data e ora:  "+ rs.getString("d_Inizio");
                    message = message + "\ncon PID: " + rs.getString("n_PID") + "\r\n";
                }else {
                    // se processo terminato e esito negativo
                    if (rs.getString("c_Stato").equals("E")) {
                        message = message + "\n[ " + "PROCESSO TERMINATO CON ERRORE" + " ]" +  "\n";
                    }
                    message = message + "\nProcesso lanciato in data e ora:  "+ rs.getString("d_Inizio");
                    message = message + "\ne terminato in data e ora:  "+ rs.getString("d_Fine");
                    message = message + "\ncon esito:  " + rs.getString("c_Esito");
                    message = message + "\ne Return Code: " + rs.getString("n_ReturnCode")+ "\r\n";
                }

                recipient = rs.getString("x_email");
                System.out.println("\nmessage: "+message);
                System.out.println("\nrecipient: "+recipient);
                sendMail(recipient, subject, message);

            }
            //STEP 5: Clean-up environment
            STMT.close();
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
    }
}

/*
 * Runs the daemon. It loads the config file into static fields, sends a startup mail to the sender
 * address, then makes nine passes. Each pass reads the shell log, updates, launches and kills
 * processes, waits ten seconds, reads the log and updates again, mails outcomes and writes
 * resource data. The static fields are shared state read by EmailHandler and Logshell, so
 * get_Properties must run before anything else. Passwords kept in the config file are stored as
 * hex of their XOR with a fixed key, and plaintext entries are rewritten in that form on the first
 * load.
 */
package eu.syleto.ORCH_Daemon;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class Main{
    private static String logFile;
    protected static String shellPath;
    protected static String JDBconn;
    protected static final String JDBC_DRIVER = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    /**
     * Cycle timestamp in yyyy-MM-dd HH:mm:ss form. EmailHandler matches rows whose d_Update equals
     * this value plus ".000", so the format must keep whole seconds.
     */
    protected static String d_Update;
    private static String disk;
    protected static Properties properties;
    /**
     * The path is resolved against the working directory, so the daemon must be started from the
     * folder that contains Resources.
     */
    private static final String prop_path = System.getProperty("user.dir")+"/Resources/config.properties";
    // key used to obfuscate the passwords stored in the config file
    public static final String xorKey = "ORCH_Daemon";

    public static void main(String[] args) {
        // recupera le impostazioni del programma dal file di config
        get_Properties();
        // test send mail service
        EmailHandler.testMail(EmailHandler.mail_sender, "Daemon started", "Daemon has started");

        int counter = 0;
        //ciclo main del daemon
        while(counter < 9){
            System.out.println("\n-------------------INIZIO CICLO MAIN------------------ counter: "+counter);
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The timestamp is set once, at the start of the cycle, and writeMail later in the
            // same cycle uses that same value.
            d_Update = myFmt.format(date);
            System.out.println("ORCH_Daemon: "+d_Update);

            Logshell.readLogshell(logFile, "T", "ORCH_WK_LOGSHELL"); //aggiorna nel db la tabella di logshell/log errori

            Processes.updProcesses("ORCH_WK_LOGSHELL","T","ORCH_WK_PROCESS","ORCH_RUN_PROCESSI");
            Processes.launchProcesses("ORCH_RUN_PROCESSI");
            Processes.killProcesses("ORCH_RUN_PROCESSI");

            System.out.println("\n-------------------PAUSA CICLO MAIN------------------ counter: "+counter);
            try {
                TimeUnit.SECONDS.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The log is read a second time so that outcomes written during the pause are stored
            // and applied before mails are sent.
            Logshell.readLogshell(logFile, "T", "ORCH_WK_LOGSHELL"); //aggiorna nel db la tabella di logshell/log errori
            Processes.updProcesses("ORCH_WK_LOGSHELL","T","ORCH_WK_PROCESS","ORCH_RUN_PROCESSI"); //aggiorna nel db la tabella di processi
            EmailHandler.writeMail("ORCH_RUN_PROCESSI", "ORCH_RUN_EMAIL"); //cicla il db mail e invia email con l'esito dei processi
            Resource.wrt_Resources(disk);

            counter = counter + 1;
            System.out.println("\n--------------------FINE CICLO MAIN----------------------\n");
        } //fine while
    } // fine main

    static void get_Properties(){
        try (InputStream input = new FileInputStream(prop_path)) {

            Properties prop = new Properties();

            // load a properties file
            prop.load(input);

            String db_password = prop.getProperty("db_password");
            String pswd_sender = prop.getProperty("pswd_sender");

            // Both flags must be present; a missing key makes getProperty return null, and equals
            // throws a NullPointerException that the IOException catch does not handle.
            if (prop.getProperty("db_password_encrypted").equals("true")){
                // Decoding runs in the reverse order of saveEncrypted: hex to string first, then
                // XOR with the key.
                db_password = convertHexToString(prop.getProperty("db_password"));

                db_password = xorWithKey(db_password.getBytes(StandardCharsets.UTF_8), xorKey.getBytes(StandardCharsets.UTF_8));
            }
            if (prop.getProperty("pswd_sender_encrypted").equals("true")){
                pswd_sender = convertHexToString(prop.getProperty("pswd_sender"));

                pswd_sender = xorWithKey(pswd_sender.getBytes(StandardCharsets.UTF_8), xorKey.getBytes(StandardCharsets.UTF_8));
            }

            JDBconn = "jdbc:sqlserver://"+ prop.getProperty("db_host") +
                    ":" + prop.getProperty("db_port") +
                    ";" + "databaseName=" + prop.getProperty("db_schema") +
                    ";" + "user=" + prop.getProperty("db_user") +
                    ";" + "password=" + db_password +
                    ";" + "trustServerCertificate=false;sslProtocol=TLSv1.2";

            EmailHandler.pswd_sender = pswd_sender;

            // The connection string already holds the plaintext password, and only then is the
            // file rewritten, so the next start reads the encoded form. Flag values other than
            // "true" or "false" neither decode nor rewrite.
            if (prop.getProperty("db_password_encrypted").equals("false"))
                saveEncrypted(prop, "db_password");

            if (prop.getProperty("pswd_sender_encrypted").equals("false"))
                saveEncrypted(prop, "pswd_sender");

            logFile = prop.getProperty("logFile");
            shellPath = prop.getProperty("shellPath");
            disk = prop.getProperty("disk");
            EmailHandler.mail_sender = prop.getProperty("mail_sender");

            // The same Properties object becomes the mail session configuration in EmailHandler.
            properties = prop;
            //for diagnostic
            System.out.println("logFile: "+logFile);

        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
    private static void saveEncrypted(Properties prop, String property){
        try {
            String pwd = prop.getProperty(property);

            String encrPwd = convertStringToHex(xorWithKey(pwd.getBytes(StandardCharsets.UTF_8),xorKey.getBytes(StandardCharsets.UTF_8)));
            System.out.println("\nsaveEncrypted: encrPwd="+encrPwd);

            Path path = Paths.get(prop_path);
            Charset charset = StandardCharsets.UTF_8;

            String content = new String(Files.readAllBytes(path), charset);
            // Only an entry written exactly as key=value with no spaces is matched. If there is no
            // match, the file keeps its text while the in-memory flag below still becomes "true".
            content = content.replace(property+"="+prop.getProperty(property), property+"="+encrPwd);

            content = content.replace(property+"_encrypted=false", property+"_encrypted=true");
            Files.write(path, content.getBytes(charset));

            prop.setProperty(property+"_encrypted", "true");

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For example, "A" becomes bytes 63 41, which format as "6341", and substring(2) returns "41".
     */
    public static String convertStringToHex(String str){
        // convert the string into hexadecimal
        // a leading "c" (0x63) keeps the zeros of a first byte below 0x10; convertHexToString strips it again
        return String.format("%x", new BigInteger(1, ("c"+str).getBytes(StandardCharsets.UTF_8))).substring(2);
    }

    /**
     * Prefixing "63" gives a positive leading byte, so toByteArray adds no sign byte. For example,
     * "41" becomes bytes 63 41, decoded as "cA", and substring(1) returns "A". Decoding uses the
     * platform default charset.
     */
    public static String convertHexToString(String hex){

        String str = new String(new BigInteger("63"+hex, 16).toByteArray());
        return str.substring(1);
    }

    /**
     * Byte i is XORed with key[i % key.length], so the key repeats every 11 bytes (byte 12 uses
     * key[1]). Applying the method twice with the same key restores the original bytes.
     */
    private static String xorWithKey(byte[] a, byte[] key) {
        byte[] out = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            out[i] = (byte) (a[i] ^ key[i % key.length]);
        }
        return new String(out);
    }

}

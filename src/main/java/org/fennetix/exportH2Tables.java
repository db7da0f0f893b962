/*
 * Exports seven H2 tables in full to semicolon-separated CSV files using the database's CSVWRITE
 * procedure. It first reads a parameter file whose lines can override a date for each table and
 * the JDBC URL. It then loads the H2 driver, opens one connection and issues one CALL per table
 * through a single shared Statement. Every output file is named after its table plus one timestamp
 * postfix computed per run, so all files from a run share it.
 */
package org.fennetix;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class exportH2Tables {
    public static void main(
            String[] args) throws SQLException {
        // Defaults in day.month.year form, kept when the parameter file has no matching line or
        // cannot be opened.
        String software = "01.01.1900 00:00:00";
        String cpeEntry = "01.01.1900 00:00:00";
        String reference = "01.01.1900 00:00:00";
        String properties = "01.01.1900 00:00:00";
        String cweEntry = "01.01.1900 00:00:00";
        String cpeEcosystemCache = "01.01.1900 00:00:00";
        String vulnerability = "01.01.1900 00:00:00";

        // Default connection URL, replaced when the parameter file has a line containing jdbcURL.
        String jdbcURL = "jdbc:h2:tcp://172.16.1.3:9092/~/odc";
        String parameterFileLocation = "/home/site/wwwroot/vwigz-java/exportH2/param/export.par";

        //Read dates and the JDBC URL from the parameter file
        BufferedReader parameterFile = null;
        try {
            parameterFile = new BufferedReader(new FileReader(parameterFileLocation));

            String line = parameterFile.readLine();

            while (line != null) {

                // Keys match as substrings anywhere in the line, and the first matching branch
                // wins, so the order of these checks matters. The value is everything after the
                // first '=', so "cpeEntry=05.03.2020 10:00:00" yields "05.03.2020 10:00:00". A
                // line with no '=' gives indexOf -1, and substring(0) keeps the whole line.
                if (line.contains("software")) software = line.substring(line.indexOf("=") + 1);
                else if (line.contains("cpeEntry")) cpeEntry = line.substring(line.indexOf("=") + 1);
                else if (line.contains("reference")) reference = line.substring(line.indexOf("=") + 1);
                else if (line.contains("properties")) properties = line.substring(line.indexOf("=") + 1);
                else if (line.contains("cweEntry")) cweEntry = line.substring(line.indexOf("=") + 1);
                else if (line.contains("cpeEcosystemCache"))
                    cpeEcosystemCache = line.substring(line.indexOf("=") + 1);
                else if (line.contains("vulnerability")) vulnerability = line.substring(line.indexOf("=") + 1);
                else if (line.contains("jdbcURL")) jdbcURL = line.substring(line.indexOf("=") + 1);

                line = parameterFile.readLine();
            }
            parameterFile.close();
        } catch (IOException e) {
            // A read failure is only printed. The variables keep what was assigned before the
            // failure, and the export still runs.
            e.printStackTrace();
        }

        //JDBC Driver name
        final String JDBC_DRIVER = "org.h2.Driver";

        //Database credentials
        final String USER = "dcuser";
        final String PASS = "<DB_PASSWORD>";


        try {
            // A missing driver class is only printed, so execution goes on to getConnection, which
            // then fails with an SQLException.
            Class.forName(JDBC_DRIVER);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        Connection conn = null;
        Statement stmt = null;

        try {
            //Open a connection
            conn = DriverManager.getConnection(jdbcURL, USER, PASS);

            //List of all the tables to export
            String[] tablesToExport = new String[7];
            tablesToExport[0] = "software";
            tablesToExport[1] = "cpeEntry";
            tablesToExport[2] = "reference";
            tablesToExport[3] = "properties";
            tablesToExport[4] = "cweEntry";
            tablesToExport[5] = "cpeEcosystemCache";
            tablesToExport[6] = "vulnerability";

            //Timestamp postfix for the export file names, format D<yyyyMMdd>T<HHmmss>
            Date today = Calendar.getInstance().getTime();
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            DateFormat timeFormat = new SimpleDateFormat("HHmmss");
            // Uses 24-hour time, so a run at 14:05:09 gives a postfix ending in T140509.
            String filePostfix = "D" + dateFormat.format(today) + "T" + timeFormat.format(today);

            // One Statement is reused for all seven calls.
            stmt = conn.createStatement();
            String dateSinceWhenToExport = null; //Date read for the current table; not used in the export query

            // Tables are exported in array order. An SQLException from any call ends the loop, and
            // files already written stay in place.
            for (String table : tablesToExport) {
                switch (table) {
                    case "software":
                        dateSinceWhenToExport = software;
                        break;
                    case "cpeEntry":
                        dateSinceWhenToExport = cpeEntry;
                        break;
                    case "reference":
                        dateSinceWhenToExport = reference;
                        break;
                    case "properties":
                        dateSinceWhenToExport = properties;
                        break;
                    case "cweEntry":
                        dateSinceWhenToExport = cweEntry;
                        break;
                    case "cpeEcosystemCache":
                        dateSinceWhenToExport = cpeEcosystemCache;
                        break;
                    case "vulnerability":
                        dateSinceWhenToExport = vulnerability;
                        break;
                }

                // The inner SELECT text is quoted inside the outer call, so the table names here
                // must not contain quotes. The options set UTF-8, a ';' separator and an empty
                // field delimiter, so fields are written unquoted. A table called software
                // produces the file software.D<date>T<time>, with no further extension.
                stmt.executeUpdate("call CSVWRITE ( '" +
                        "/home/site/wwwroot/vwigz-java/exportH2/out/" + table + "." + filePostfix + "', " +
                        "'SELECT * FROM " + table + "'," +
                        "'charset=UTF-8 fieldSeparator=; fieldDelimiter=') ");
            }
        } finally {
            // Closed on every path; an exception still reaches the caller, so the run fails.
            if (stmt != null) stmt.close();
            // The statement is closed before the connection that created it.
            if (conn != null) conn.close();
        }
    }
}

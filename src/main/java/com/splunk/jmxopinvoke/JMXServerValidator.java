/*
 * Checks that a JMX endpoint can be reached with the given credentials and reports the result
 * through the process exit status. main sets up log4j the same way the invoke bootstrap does.
 * try_connection reads one JSON line from standard input holding jmx_url, username and password,
 * opens a connection and closes it again. Failures are told apart by exit code: 2 for
 * NullPointerException, 3 for an I/O error, 4 for a security rejection and 1 for any other
 * exception. On success a message is printed to standard output and the process ends normally.
 */
package com.splunk.jmxopinvoke;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class JMXServerValidator {

    public static Logger LOGGER;

    private JSONObject parseSystemIn() throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(System.in));
        String line = bufferedReader.readLine();

        return JSON.parseObject(line);
    }

    /** This method tests the connection */
    private void try_connection() throws IOException {

        // Read the input parameters from standard input
        LOGGER.info("starting to test the connection");

        JSONObject jsonObject = parseSystemIn();

        String jmx_url = jsonObject.getString("jmx_url");
        String username = jsonObject.getString("username");
        String password = jsonObject.getString("password");

        JMXConnector jmxc = null;

        Map mp = new HashMap();
        // Credentials are sent only when both values are present; otherwise the environment map
        // stays empty and the connection is tried without them.
        if (username != null && password != null)
        {
            String[] credentials = new String[] {username, password};
            // jmx.remote.credentials is the standard JMX environment key for a two-element
            // username and password array.
            mp.put("jmx.remote.credentials", credentials);
        }

        try {
            // Create JMXServiceURL object and use it to create the connection
            JMXServiceURL url = new JMXServiceURL(jmx_url);
            jmxc = JMXConnectorFactory.connect(url, mp);
        }
        catch (NullPointerException e) {
            // new JMXServiceURL throws NullPointerException for a null string, so a missing
            // jmx_url ends up here.
            LOGGER.error("URL provided is empty. Please provide a valid URL.");
            System.exit(2);
        }
        catch (IOException e) {
            // A malformed URL raises MalformedURLException, a subclass of IOException, so it also
            // exits with 3.
            LOGGER.error("Failed to establish the connection. Reason=" ,e );
            System.exit(3);
        }
        catch (SecurityException e) {
            LOGGER.error("Failed to establish connection due to security reasons. Traceback=", e);
            System.exit(4);
        }
        // Close the connection
        if(jmxc != null)
        {
            // jmxc is non-null here only when connect succeeded, because every catch above exits
            // the process.
            jmxc.close();
            LOGGER.debug("Connection successfully closed.");
            System.out.print("Connection successfully closed.");
        }

    }

    public void start() {

        try {
            try_connection();
        }  catch (Exception e) {
            // Any other exception, such as a failure while closing the connection, exits with
            // status 1.
            LOGGER.error("Exception@start, e=", e);
            System.exit(1);
        }

    }

    private static void updateLogger(String loggerLevel) {

        Level defaultLevel = Level.INFO;

        if (LOGGER.getLevel() != null) {
            defaultLevel = LOGGER.getLevel();
        }

        // An unrecognised level name passed to toLevel below falls back to the current level, so a
        // bad value leaves logging unchanged.
        if(loggerLevel.equalsIgnoreCase(defaultLevel.name())) {
            return;
        }

        LoggerContext ctx =
                (LoggerContext) LogManager.getContext(false);

        org.apache.logging.log4j.core.config.Configuration cfg = ctx.getConfiguration();
        LoggerConfig loggerCfg = cfg.getLoggerConfig("");
        loggerCfg.setLevel(Level.toLevel(loggerLevel, defaultLevel));
        ctx.updateLoggers();
        LOGGER.info("Log level updated to " + LOGGER.getLevel());
    }

    public static void main(String args[]){

        System.setProperty("log4j.configurationFile", System.getProperty("configuration_file"));

        LOGGER = LogManager.getLogger(JMXServerValidator.class);

        updateLogger(System.getProperty("level"));

        JMXServerValidator is=new JMXServerValidator();
        is.start();
    }

}

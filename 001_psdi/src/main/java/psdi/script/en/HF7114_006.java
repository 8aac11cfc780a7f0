/*
 * Sets up an upgrade script that declares ten index definitions on chartofaccounts and can also
 * run on its own from the command line. init names the script and fills the inherited index array.
 * main reads database settings from a properties file, opens a JDBC connection and builds the
 * script with the parsed arguments. It exits with status 0 on success or 1 on any exception.
 */
package psdi.script.en;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Properties;

import psdi.configure.UpgConstants;
import psdi.script.AutoUpgradeTemplate;
import psdi.server.ConfigFile;

public class HF7114_006 extends AutoUpgradeTemplate
    implements UpgConstants
{

    public HF7114_006(Connection connection)
        throws Exception
    {
        super(connection);
    }

    public HF7114_006(Connection a_connection, PrintStream a_printWriter)
        throws Exception
    {
        super(a_connection, a_printWriter);
    }

    /**
     * Takes options as a map from a two-character switch to its value, as main builds it.
     */
    public HF7114_006(Connection connection, HashMap params, PrintStream ps)
        throws Exception
    {
        super(connection, params, ps);
    }

    public void init()
        throws Exception
    {
        scriptFileName = "HF7114_006";
        // Ten entries, each with a one-element table name, a one-element two-digit code from 01 to
        // 10, and a column pair of orgid with the matching glcomp column, so entry 03 pairs orgid
        // with glcomp03.
        newIndexArray = (String[][][])(new String[][][] {
            {
                {
                    "chartofaccounts"
                }, {
                    "01"
                }, {
                    "orgid", "glcomp01"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "02"
                }, {
                    "orgid", "glcomp02"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "03"
                }, {
                    "orgid", "glcomp03"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "04"
                }, {
                    "orgid", "glcomp04"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "05"
                }, {
                    "orgid", "glcomp05"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "06"
                }, {
                    "orgid", "glcomp06"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "07"
                }, {
                    "orgid", "glcomp07"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "08"
                }, {
                    "orgid", "glcomp08"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "09"
                }, {
                    "orgid", "glcomp09"
                }
            }, {
                {
                    "chartofaccounts"
                }, {
                    "10"
                }, {
                    "orgid", "glcomp10"
                }
            }
        });
    }

    public static void main(String args[])
    {
        HashMap hashmap = new HashMap();
        try
        {
            for(int i = 0; i < args.length; i++)
            {
                // The first two characters become the key and the rest the value, so "-tfoo" maps
                // "-t" to "foo" and "-t" alone maps it to an empty string. An argument shorter
                // than two characters throws, and the catch below ends the run with status 1. A
                // repeated switch keeps only its last value.
                String s = args[i].substring(0, 2);
                String s2 = args[i].substring(2);
                if(s2 == null || s2.length() <= 0)
                    s2 = "";
                hashmap.put(s, s2);
            }

            // Guarantees a "-t" entry, which is empty when the switch was not given.
            if(!hashmap.containsKey("-t"))
                hashmap.put("-t", "");
            // The path is relative to the working directory and uses backslash separators.
            Properties configFile = new ConfigFile("..\\..\\applications\\maximo\\properties\\maximo.properties");
            FileInputStream inStream = new FileInputStream("..\\..\\applications\\maximo\\properties\\maximo.properties");
            configFile.load(inStream);
            inStream.close();
            // Each setting falls back to a fixed default when the property is absent, and the URL
            // falls back to an empty string.
            String conURL = configFile.getProperty("mxe.db.url", "");
            String conUID = configFile.getProperty("mxe.db.user", "maximo");
            String conPW = configFile.getProperty("mxe.db.password", "maximo");
            String driverName = configFile.getProperty("mxe.db.driver", "sun.jdbc.odbc.JdbcOdbcDriver");
            // The driver class is loaded by name and registered explicitly before the connection
            // is requested.
            DriverManager.registerDriver((Driver)Class.forName(driverName).newInstance());
            Connection connection = DriverManager.getConnection(conURL, conUID, conPW);
            // The instance is not kept and no PrintStream is passed, so main relies on
            // construction alone, and returning normally leads to exit status 0.
            new HF7114_006(connection, hashmap, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }
}

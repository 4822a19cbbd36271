/*
 * Wraps one JDBC connection to either a MySQL server or a local SQLite file, with the backend
 * fixed by the constructor flag. The constructor only works out the SQLite file path; open() must
 * run before createTable, checkTable or query, because they all use the shared connection field
 * that close() releases and sets to null. query sorts each statement by its first six characters
 * through getStatement, sending SELECT to executeQuery and writes to executeUpdate. On SQLite, a
 * lock-related failure falls back to retry.
 */
package de.dravodor.modreq;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Logger;

/**
 * The database handler
 * Handler for the SQLite or MySQL database.
 */
public class DatabaseHandler {
	
	private Logger logger;
	
	/**
	 * These MySQL settings are used only in open(), to build the URL and log in.
	 */
	private String mysql_hostname, mysql_port, mysql_database, mysql_username, mysql_password;
	private String sqlite_name, sqlite_location;
	
	/**
	 * Set only in SQLite mode, so it stays null when MySQL is used.
	 */
	private File sqlFile;
	private boolean usingMySQL;
	/**
	 * Shared by every query method; open() sets it and close() sets it back to null, which is what
	 * checkConnection reports on.
	 */
	private Connection connection;
	
	/**
	 * Database constructor
	 * @param logger The logger (usually sent in by the plugin)
	 * @param mysql_hostname Hostname assigned to the MySQL database 
	 * @param mysql_port Port used by the MySQL database
	 * @param mysql_database Database name assigned to the MySQL database
	 * @param mysql_username Username used to access the MySQL database
	 * @param mysql_password Password used to access the MySQL database
	 * @param sqlite_name Database name assigned to the SQLite database
	 * @param sqlite_location Folder the SQLite database is stored in
	 * @param usingMySQL false if SQLite is used, true if MySQL is used
	 */
	public DatabaseHandler(Logger logger, String mysql_hostname, String mysql_port, String mysql_database, String mysql_username, String mysql_password, String sqlite_name, String sqlite_location, boolean usingMySQL) {
		this.logger = logger;
		this.mysql_hostname = mysql_hostname;
		this.mysql_port = mysql_port;
		this.mysql_database = mysql_database;
		this.mysql_username = mysql_username;
		this.mysql_password = mysql_password;
		
		this.sqlite_name = sqlite_name;
		this.sqlite_location = sqlite_location;

		this.usingMySQL = usingMySQL;
		
		if(!this.usingMySQL) {
			File folder = new File(this.sqlite_location);
			// A bad name only causes a warning; construction goes on and the name is still used as
			// given.
			if (this.sqlite_name.contains("/") || this.sqlite_name.contains("\\") || this.sqlite_name.endsWith(".db"))
			    logger.warning("The database name cannot contain: /, \\, or .db");
			// mkdir creates only the last folder level, not missing parent folders.
			if (!folder.exists())
			    folder.mkdir();
			// For example, location "plugins/ModReq" and name "modreq" give the absolute path of
			// plugins/ModReq/modreq.db.
			sqlFile = new File(folder.getAbsolutePath() + File.separator + sqlite_name + ".db");
		}
	}
	
	/**
	 * Check if the MySQL driver class is present.
	 * @return boolean
	 */
	private boolean initialize() {
		try {
            // Loading the class by name registers the driver with DriverManager; when the class is
            // absent the method logs and gives false instead of throwing.
            Class.forName("com.mysql.jdbc.Driver");
            return true;
        } catch (ClassNotFoundException e) {
            logger.warning("Cannot open a MySQL connection. The driver class is missing.");
            return false;
        }
	}
	  
	  /**
	   * Open the database connection.
	   * @return Connection
	   * @throws SQLException
	   */
	  public Connection open() throws SQLException {
		  if (usingMySQL) {
				if(initialize()) {
					String url = "jdbc:mysql://" + mysql_hostname + ":" + mysql_port + "/" + mysql_database;
					connection = DriverManager.getConnection(url, mysql_username, mysql_password);
					return connection;
				}
				// On MySQL, failures reach the caller as SQLException, while the SQLite branch
				// below logs them and returns null, so callers must handle both outcomes.
				throw new SQLException("Cannot open a MySQL connection. The driver class is missing.");
			}else {
				/*
				 * Connect to SQLite
				 */
				      try {
				        connection = DriverManager.getConnection("jdbc:sqlite:" + sqlFile.getAbsolutePath());
				        return connection;
				      } catch (SQLException e) {
				        logger.warning("open() threw an SQLException: " + e.getMessage());
				        return null;
				      }
			 }
	  }
	  
	  /**
	   * Close the database connection
	   * @return boolean
	   */
	  public boolean close() {
	    if (connection != null) {
	      try {
	        connection.close();
	        // Clearing the field makes checkConnection report false afterwards; a second close()
	        // then logs the null warning and returns false.
	        connection = null;
	        return true;
	      } catch (SQLException e) {
	        logger.warning("Could not close connection, SQLException: " + e.getMessage());
	        return false;
	      }
	    }
	    logger.warning("Could not close connection, it is null.");
	    return false;
	  }
	  
	  /**
	   * Check if a connection exists
	   * @return boolean
	   */
	  public boolean checkConnection() {
	    // Only tests whether the field is set; it does not ask the driver whether the connection
	    // is still usable.
	    if (connection != null) {
	      return true;
	    }
	    return false;
	  }
	  
	  /**
	   * Create a SQLite/MySQL table
	   * @param query containing the "CREATE TABLE"-query
	   * @return boolean
	   */
	  public boolean createTable(String query) {
	    Statement statement = null;
	    // Null or empty queries are rejected before the connection is touched.
	    if ((query == null) || (query.equals(""))) {
	      logger.warning("Could not create table: query is empty or null.");
	      return false;
	    }
	    try {
	      statement = connection.createStatement();
	      statement.execute(query);
	      statement.close();
	      return true;
	    } catch (SQLException e) {
	      logger.warning("Could not create table, SQLException: " + e.getMessage());
	      return false;
	    }
	  }
	  
	  /**
	   * Check if a table exists
	   * @param table name of the table to check
	   * @return boolean
	   */
	  public boolean checkTable(String table) {
		  if(usingMySQL) {
			  try {
					Statement statement = connection.createStatement();
					// On MySQL, existence is tested by querying the table for at most one row; any
					// SQLException, including one for a missing table, gives false.
					statement.setMaxRows(1);
					ResultSet result = statement.executeQuery("SELECT * FROM " + table);
					statement.close();
					if (result == null)
						return false;
					return true;
				} catch (SQLException e) {
					return false;
				}
		  }else {
		    DatabaseMetaData md = null;
		    try {
		      md = connection.getMetaData();
		      // On SQLite, the metadata lookup uses null catalog, schema and types, so a table of
		      // any type with that name counts, and a single matching row is enough.
		      ResultSet tables = md.getTables(null, null, table, null);
		      if (tables.next()) {
		        tables.close();
		        return true;
		      }
		      tables.close();
		      return false;
		    } catch (SQLException e) {
		      return false;
		    }
		  }
	  }
	  
	  /**
	   * Run a SQLite query with retry
	   * @param query the query
	   * @return ResultSet
	   */
	  private ResultSet retry(String query) {
	    Statement statement = null;
	    ResultSet result = null;
	    try {
	      statement = connection.createStatement();
	      // execute returns true only when the first result is a ResultSet, so write statements
	      // give null here.
	      result = statement.execute(query) ? statement.getResultSet() : null;
	      return result;
	    } catch (SQLException e) {
	      // Lock errors are recognised by a case-insensitive substring match on the message; this
	      // path logs the query and gives null, with no further attempt.
	      if ((e.getMessage().toLowerCase().contains("locking")) || (e.getMessage().toLowerCase().contains("locked"))) {
	        logger.warning("Please close your previous ResultSet to run the query: \n\t" + query);
	        return null;
	      }
	      logger.warning("SQLException in retry(): " + e.getMessage());
	    }
	    return null;
	  }
	  
	  /**
	   * Run a SQLite/MySQL query
	   * @param query the query
	   * @return ResultSet
	   */
	  public ResultSet query(String query) throws SQLException {
		  if(usingMySQL) {
			  Statement statement = null;
			  ResultSet result = null;
			  statement = connection.createStatement();
			  result = statement.executeQuery("SELECT CURTIME()");
			  // getStatement throws for an unrecognised prefix, and in the MySQL branch that
			  // exception reaches the caller.
			  Statements query_statement = getStatement(query);
			  switch (query_statement) {
				case SELECT:
					result = statement.executeQuery(query);
		    		break;
				case INSERT:
				case UPDATE:
				case DELETE:
				case CREATE:
					// Writes go through executeUpdate, and the affected row count is discarded.
					statement.executeUpdate(query);
					break;
				default:
					result = statement.executeQuery(query);
				    break;
				}
			  return result;
		  }else {
			  Statement statement = null;
			  ResultSet result = null;
			    try {
			      statement = connection.createStatement();
			      result = statement.executeQuery("SELECT date('now')");
			      Statements query_statement = getStatement(query);
			      switch (query_statement) {
			      	case SELECT:
			    		result = statement.executeQuery(query);
			    		break;
			      	case INSERT:
			      	case UPDATE:
			      	case DELETE:
			    	case CREATE:
			    		statement.executeUpdate(query);
			    		break;
			    	default:
			    		result = statement.executeQuery(query);
			    		break;
			      }
			      return result;
			    } catch (SQLException e) {
			      // A lock error gets one more attempt through retry, which gives null if that
			      // attempt fails; any other error is logged and gives null.
			      if ((e.getMessage().toLowerCase().contains("locking")) || (e.getMessage().toLowerCase().contains("locked")))
			        return retry(query);
			      logger.warning("Query failed: " + e.getMessage());
			      return null;
			    }
		  }
	  }
	  
	  /**
	   * Get the statement of a query (SELECT, INSERT, CREATE, DELETE, UPDATE)
	   * @param query the query
	   * @return Statements (enum)
	   * @throws SQLException
	   */
	  private Statements getStatement(String query) throws SQLException {
	    // The length check keeps substring(0, 6) in range. Only the first six characters count, so
	    // "select * from t" is SELECT, while leading whitespace or "DROP TABLE t" falls through to
	    // the exception.
	    if ((query.length() > 5) && (query.substring(0, 6).equalsIgnoreCase("SELECT")))
	      return Statements.SELECT;
	    if ((query.length() > 5) && (query.substring(0, 6).equalsIgnoreCase("INSERT")))
	      return Statements.INSERT;
	    if ((query.length() > 5) && (query.substring(0, 6).equalsIgnoreCase("UPDATE")))
	      return Statements.UPDATE;
	    if ((query.length() > 5) && (query.substring(0, 6).equalsIgnoreCase("DELETE")))
	      return Statements.DELETE;
	    if ((query.length() > 5) && (query.substring(0, 6).equalsIgnoreCase("CREATE")))
	      return Statements.CREATE;
	    throw new SQLException("Unknown statement \"" + query + "\".");
	  }
	  
	  private enum Statements {
		SELECT, INSERT, UPDATE, DELETE, CREATE
	  }
}

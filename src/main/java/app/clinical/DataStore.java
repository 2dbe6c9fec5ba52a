/*
 * Database access contract: queries and statements with positional parameter lists, plain and
 * paged reads returning a DataReader, row counts, existence checks, and begin/commit calls that
 * declare no checked exceptions.
 */
package app.clinical;

public interface DataStore
{
	boolean isValid(SmartList<String> elements) throws Exception;
	int countRows(String tableName) throws Exception;
	boolean exists(SmartList<String> ids) throws Exception;
	void close() throws Exception;
	int execute(String query, SmartList<Object> params) throws Exception;
	DataReader query(String query) throws Exception;
	void begin();
	DataReader queryPage(String query, int offset, int limit) throws Exception;
	DataReader queryWith(String query, SmartList<Object> params) throws Exception;
	void commit();
}

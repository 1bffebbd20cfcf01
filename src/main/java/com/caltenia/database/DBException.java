package com.caltenia.database;

/**
 * Command sent to remote server wasn't executed successfully.
 * Contains info about this problem and some text to identify
 * operation that failed.
*/
public class DBException extends Exception {

    static final long serialVersionUID = 7773836866L;

    public DBException(String msg) {
        // Only this constructor adds the "DBException-" prefix; the cause-taking one keeps msg as
        // given.
        super("DBException-" + msg);
    }

    public DBException(String msg, Throwable cause) {super(msg, cause);}
}

package com.drarobex.notes.commons.database.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.drarobex.notes.commons.database.utils.RequestObject;

import java.util.Date;

/**
 * Represents a Server Request that is stored in the database.
 */
@DatabaseTable(tableName = "server_requests")
public class ServerRequest {

    /**
     * The primary key is copied from the request id. create fails on a duplicate id, while
     * createOrUpdate overwrites the existing row.
     */
    @DatabaseField(id = true)
    public String id;

    /**
     * canBeNull = false: an insert with a null request or message fails in the database.
     */
    @DatabaseField(canBeNull = false)
    public String request;

    @DatabaseField(canBeNull = false)
    public String message;

    /**
     * The column is named "tries", not numTries, and raw queries must use that name.
     */
    @DatabaseField(columnName = "tries")
    public int numTries;

    /**
     * Stored as epoch milliseconds in a long column.
     */
    @DatabaseField(dataType = DataType.DATE_LONG)
    public Date lastTryTS;

    /**
     * Constructor with no params, required by ORMLite.
     */
    public ServerRequest() {
    }

    /**
     * Constructor with param version.
     *
     * @param requestObject  RequestObject from which to copy details.
     */
    public ServerRequest(RequestObject requestObject) {
        this.id = requestObject.getRequestId();
        this.request = requestObject.getRequest();
        this.message = requestObject.getMessage();
        this.numTries = requestObject.getNumTries();
        this.lastTryTS = requestObject.getLastTryTime();
    }
}

package com.briratec.app.model.database.table.row;

import java.io.Serializable;

/**
 * One row of a DatabaseTable; id is the row's _id.
 */
public abstract class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}

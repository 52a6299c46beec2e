/*
 * Holds an entry's id, title, subtitle, picture, author and a Vector of links. equals and
 * hashCode look only at id, so two records with the same id count as one in hash tables and in
 * Vector lookups, whatever their other fields hold.
 */
package com.zenmerel.dcd.element;

import java.util.Vector;

/**
 * 记录
 * 相等性和散列值仅由 id 决定
 */
public final class Record {
    public String id;
    public Vector links;
    public boolean read = false;

    public int recordId;
    public Note title;
    public Summary subtitle;
    public Marker author;
    public Picture picture;
    public String feedId;
    public String entryType;


    public Record() {
    }

    public Record(String title, String subtitle, String id, String entryType) {
        // feedId is always this fixed string and picture starts on the default image; links,
        // author and recordId stay unset.
        this.feedId = "000001";
        this.id = id;
        this.entryType = entryType;
        this.picture = new Picture();
        this.title = new Note(title);
        this.subtitle = new Summary(subtitle);

    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: a null id hashes to 31, otherwise to 31 + id.hashCode(), which matches
        // equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison; Record is final, so this behaves like instanceof.
        if (this.getClass() != obj.getClass()) return false;
        Record other = (Record) obj;
        if (id == null) {
            if (other.id != null) return false;
        } else if (!id.equals(other.id)) return false;
        return true;
    }

}

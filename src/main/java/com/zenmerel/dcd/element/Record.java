/*
 * Holds a record's code, title, subtitle, picture, category and a Vector of entries. equals and
 * hashCode look only at code, so two records with the same code count as one in hash tables and in
 * Vector lookups, whatever their other fields hold.
 */
package com.zenmerel.dcd.element;

import java.util.Vector;

/**
 * 记录
 * 相等性和散列值仅由 code 决定
 */
public final class Record {
    public String code;
    public Vector entries;
    public boolean selected = false;

    public int count;
    public Note title;
    public Summary subtitle;
    public Marker category;
    public Picture picture;
    public String defaultCode;
    public String subCode;


    public Record() {
    }

    public Record(String title, String subtitle, String code, String subCode) {
        // defaultCode is always this fixed string and picture starts on the default image;
        // entries, category and count stay unset.
        this.defaultCode = "000001";
        this.code = code;
        this.subCode = subCode;
        this.picture = new Picture();
        this.title = new Note(title);
        this.subtitle = new Summary(subtitle);

    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: a null code hashes to 31, otherwise to 31 + code.hashCode(), which matches
        // equals.
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison; Record is final, so this behaves like instanceof.
        if (this.getClass() != obj.getClass()) return false;
        Record other = (Record) obj;
        if (code == null) {
            if (other.code != null) return false;
        } else if (!code.equals(other.code)) return false;
        return true;
    }

}

/*
 * Builds SQL WHERE fragments that classify KMIP objects by lifecycle state from their activation,
 * deactivation, destroy and compromise date columns, compared with the current time. Column names
 * come from KmipEntityInterface.ColumnMapper for the given object type, and an optional table
 * alias prefixes each one. generateStateSQL joins one group per requested state with OR.
 * generatePendingSQL returns one condition for objects not destroyed, not compromised and not past
 * deactivation.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;

import java.sql.Timestamp;
import java.util.Date;

public class KMIPSQLFactory {

    /**
     * An empty stateValues array yields an empty string.
     */
    public static String generateStateSQL(Integer[] stateValues, String tableAlias, ObjectType.ObjectTypes objType) {
        String ACTIVATIONDATE = KmipEntityInterface.ColumnMapper.getColumnName("ACTIVATIONDATE", objType);
        String DEACTIVATIONDATE = KmipEntityInterface.ColumnMapper.getColumnName("DEACTIVATION_DATE", objType);
        String DESTROYDATE = KmipEntityInterface.ColumnMapper.getColumnName("DESTROYDATE", objType);
        String COMPROMISEDATE = KmipEntityInterface.ColumnMapper.getColumnName("COMPROMISEDATE", objType);

        StringBuffer strBuff = new StringBuffer();
        // Taken once, so every comparison in the fragment uses the same instant; it is embedded as
        // a quoted literal in the yyyy-mm-dd hh:mm:ss.fffffffff form of Timestamp.toString.
        Timestamp nowTS = new Timestamp((new Date()).getTime());

        // nullify the table alias unless it is a valid string
        if (tableAlias != null) {
            tableAlias = tableAlias.trim();
        }

        if ((tableAlias != null) && (tableAlias.length() > 0)) {
            // For example "  k " becomes " k.", so each column is written as " k." followed by its
            // name; null or blank gives no prefix.
            tableAlias = " " + tableAlias + ".";
        } else {
            tableAlias = "";
        }

        for (int state : stateValues) {

            boolean closeParenth = false;
            // Every state after the first is wrapped as " OR ( ... ) "; for {ACTIVE, DESTROYED}
            // the ACTIVE conditions come first, then OR ( destroy date set AND compromise date
            // null ), and the two groups are enclosed at the end.
            if (strBuff.length() > 0) {
                strBuff.append(" OR (");
                closeParenth = true;
            }

            if (state == KeyState.ACTIVE) {

                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }
                // A null activation date fails the <= comparison under SQL three-valued logic, so
                // objects never activated do not match ACTIVE; a deactivation date at or after now
                // still counts as active.
                strBuff.append(" (" + tableAlias + ACTIVATIONDATE + "<= '" + nowTS + "') ");
                strBuff.append(" AND (" + tableAlias + DESTROYDATE + " IS NULL) ");
                strBuff.append(" AND (" + tableAlias + COMPROMISEDATE + " IS NULL) ");
                strBuff.append(" AND ((" + tableAlias + DEACTIVATIONDATE + " IS NULL) OR "
                        + " (" + tableAlias + DEACTIVATIONDATE + " IS NOT NULL AND " + tableAlias + DEACTIVATIONDATE
                            + " >= '" + nowTS + "')) ");
            } else if (state == KeyState.COMPROMISED) {
                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }

                // The other date keeps the states apart: COMPROMISED needs no destroy date,
                // DESTROYED needs no compromise date, and both set is DESTROYED_COMPROMISED.
                strBuff.append(" (" + tableAlias + COMPROMISEDATE + " IS NOT NULL) ");
                strBuff.append(" AND (" + tableAlias + DESTROYDATE + " IS NULL) ");
            } else if (state == KeyState.DESTROYED) {
                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }

                strBuff.append(" (" + tableAlias + DESTROYDATE + " IS NOT NULL) ");
                strBuff.append(" AND (" + tableAlias + COMPROMISEDATE + " IS NULL) ");
            } else if (state == KeyState.DESTROYED_COMPROMISED) {
                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }

                strBuff.append(" (" + tableAlias + COMPROMISEDATE + " IS NOT NULL) ");
                strBuff.append(" AND (" + tableAlias + DESTROYDATE + " IS NOT NULL) ");
            } else if (state == KeyState.LIMITED_ACTIVE) {
                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }
                // Limited active means a deactivation date exists and has already passed, and the
                // object is neither destroyed nor compromised.
                strBuff.append(" (" + tableAlias + DEACTIVATIONDATE + " IS NOT NULL) ");
                strBuff.append(" AND (" + tableAlias + DEACTIVATIONDATE + "<= '" + nowTS + "') ");
                strBuff.append(" AND (" + tableAlias + DESTROYDATE + " IS NULL) ");
                strBuff.append(" AND (" + tableAlias + COMPROMISEDATE + " IS NULL) ");
            } else if (state == KeyState.PREACTIVE) {
                if (strBuff.length() > 0 && !closeParenth) {
                    // need an AND
                    strBuff.append(" AND ");
                }
                // Pre-active means no activation date, or one still in the future, and neither
                // destroyed nor compromised.
                strBuff.append(" ((" + tableAlias + ACTIVATIONDATE + " IS NULL) ");
                // The inner OR is parenthesized so the following ANDs apply to both the null and
                // the future-date case.
                strBuff.append(" OR (" + tableAlias + ACTIVATIONDATE + " > '" + nowTS + "')) ");
                strBuff.append(" AND (" + tableAlias + DESTROYDATE + " IS NULL) ");
                strBuff.append(" AND (" + tableAlias + COMPROMISEDATE + " IS NULL) ");

            }
            // Closes the " OR (" opened at the top of this iteration.
            if (closeParenth) {
                strBuff.append(") ");
            }
        }
        if (stateValues.length > 1) {
            // Grouped, so that a condition joined after it with AND applies to every state.
            return "(" + strBuff.toString() + ")";
        }
        return strBuff.toString();
    }

    /**
     * No activation date is tested, so objects that generateStateSQL would class as pre-active or
     * active both match, as long as they are not destroyed, not compromised and not past
     * deactivation.
     */
    public static String generatePendingSQL(String tableAlias, ObjectType.ObjectTypes objType) {
        String DEACTIVATIONDATE = KmipEntityInterface.ColumnMapper.getColumnName("DEACTIVATION_DATE", objType);
        String DESTROYDATE = KmipEntityInterface.ColumnMapper.getColumnName("DESTROYDATE", objType);
        String COMPROMISEDATE = KmipEntityInterface.ColumnMapper.getColumnName("COMPROMISEDATE", objType);

        // nullify the table alias unless it is a valid string
        if (tableAlias != null) {
            tableAlias = tableAlias.trim();
        }

        if ((tableAlias != null) && (tableAlias.length() > 0)) {
            tableAlias = " " + tableAlias + ".";
        } else {
            tableAlias = "";
        }

        StringBuffer strBuff = new StringBuffer();
        Timestamp nowTS = new Timestamp((new Date()).getTime());

        strBuff.append(" (" + tableAlias + DESTROYDATE + " IS NULL) ");
        strBuff.append(" AND (" + tableAlias + COMPROMISEDATE + " IS NULL) ");
        strBuff.append(" AND ((" + tableAlias + DEACTIVATIONDATE + " IS NULL) ");
        // The parentheses around this OR stop it binding with the preceding ANDs; the whole
        // fragment is returned without an enclosing group.
        strBuff.append(" OR  (" + tableAlias + DEACTIVATIONDATE + " >= '" + nowTS + "')) ");

        return strBuff.toString();
    }

}

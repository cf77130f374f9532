/*
 * Plain data holder with no methods; every field, type included, is a String and is null until
 * set.
 */
package model;

/**
 * One account remembered on Login's drop-down, as db.AccountStore keeps it: the server it was used
 * on, the account and password typed, and the account type ("1" as Login saves it).
 */
public class SavedAccount {
    public String server;
    public String account;
    public String password;
    public String type;
}

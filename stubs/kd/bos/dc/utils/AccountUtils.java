package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Stand-in for the host platform's AccountUtils: the environment's accounts come from the system
 * property "dc.accounts", a comma-separated list of accountId:tenantId.
 */
public class AccountUtils {

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        for (String entry : System.getProperty("dc.accounts", "").split(",")) {
            String[] parts = entry.trim().split(":", 2);
            if (!parts[0].isEmpty()) {
                accounts.add(new Account(parts[0], parts.length > 1 ? parts[1] : null));
            }
        }
        return accounts;
    }
}

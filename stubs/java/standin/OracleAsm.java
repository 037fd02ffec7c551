/*
 * Keeps ASM disk labels as rows in the store, checking only that the device path exists, and
 * writes no label onto the disk.
 */
package standin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for ASMLib's /etc/init.d/oracleasm: createdisk, deletedisk, force-renamedisk,
 * querydisk [-d] and scandisks over the disk labels kept in the store. querydisk prints the
 * labelled device's real major and minor numbers.
 */
public final class OracleAsm {

    private OracleAsm() {
    }

    public static void main(String[] args) throws SQLException, IOException {
        String name = args.length > 1 ? args[args.length - 1] : null;
        boolean ok;
        switch (args[0]) {
            case "createdisk":
                System.out.print("Marking disk \"" + args[1] + "\" as an ASM disk: ");
                ok = Files.exists(Paths.get(args[2])) && device(args[1]) == null
                        && update("INSERT INTO STANDIN.ASMLIB_DISKS(DEVICE, LABEL) VALUES (?, ?)", args[2], args[1]);
                break;
            case "deletedisk":
                System.out.print("Removing ASM disk \"" + name + "\": ");
                ok = update("DELETE FROM STANDIN.ASMLIB_DISKS WHERE LABEL = ?", name);
                break;
            case "force-renamedisk":
                System.out.print("Renaming disk \"" + args[1] + "\" to \"" + args[2] + "\": ");
                ok = Files.exists(Paths.get(args[1]))
                        && (update("UPDATE STANDIN.ASMLIB_DISKS SET LABEL = ? WHERE DEVICE = ?", args[2], args[1])
                        || update("INSERT INTO STANDIN.ASMLIB_DISKS(LABEL, DEVICE) VALUES (?, ?)", args[2], args[1]));
                break;
            case "querydisk":
                String device = device(name);
                if (device == null || !Files.exists(Paths.get(device))) {
                    System.out.println("Disk \"" + name + "\" does not exist or is not instantiated");
                } else {
                    long rdev = (Long) Files.getAttribute(Paths.get(device), "unix:rdev");
                    long major = ((rdev >> 8) & 0xfff) | ((rdev >> 32) & ~0xfffL);
                    long minor = (rdev & 0xff) | ((rdev >> 12) & ~0xffL);
                    System.out.println("Disk \"" + name + "\" is a valid ASM disk on device [" + major + ", " + minor + "]");
                }
                return;
            case "scandisks":
                System.out.print("Scanning the system for Oracle ASMLib disks: ");
                // Reports OK without scanning any device, unlike the real scandisks, which
                // searches disks for ASM labels.
                ok = true;
                break;
            default:
                System.err.println("Usage: oracleasm {createdisk|deletedisk|force-renamedisk|querydisk|scandisks}");
                System.exit(1);
                return;
        }
        System.out.println(ok ? "[  OK  ]" : "[FAILED]");
    }

    private static String device(String label) throws SQLException {
        try (Connection c = Store.connect();
                PreparedStatement ps = c.prepareStatement("SELECT DEVICE FROM STANDIN.ASMLIB_DISKS WHERE LABEL = ?")) {
            ps.setString(1, label);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static boolean update(String sql, String... values) throws SQLException {
        try (Connection c = Store.connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            return ps.executeUpdate() > 0;
        } catch (SQLException e) {
            return false;
        }
    }
}

/*
 * Saves each download as a row of the downloads table and reads the rows back as Download objects.
 * Every method opens its own JDBC connection and closes it through try-with-resources. The
 * constructor runs create() first, so the table exists before any other call. insert() writes only
 * the url, stage and formats, and its returned id is what update() and delete() later match on.
 * Each SQLException is printed, and the method returns 0, an empty list or a partial list instead.
 */
package ro.weldeno.mediadownloader;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the download list in the SQLite database at Download.getDbPath(), in the same downloads
 * table as fx.DbUtil. Failures are printed and the program goes on.
 */
public class DbUtil {

    public DbUtil() {
        // The table is created IF NOT EXISTS, so building a second DbUtil leaves existing rows
        // alone.
        create();
    }

    public Connection connect() throws SQLException {
        // The path is passed unchanged as the JDBC URL, so it must be a full connection URL and
        // not a bare file path.
        return DriverManager.getConnection(Download.getDbPath());
    }

    public void create() {
        String sql = "CREATE TABLE IF NOT EXISTS downloads (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
                + "url TEXT NOT NULL, sourceFormat TEXT, targetFormat TEXT, size TEXT, speed TEXT, "
                + "percent INTEGER, path TEXT, log TEXT, stage INTEGER)";
        try (Connection conn = connect(); Statement stmt = conn.createStatement()) {
            stmt.execute(sql);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    /**
     * Returns the new row's id, or 0 when the insert failed.
     */
    public int insert(Download download) {
        String sql = "INSERT INTO downloads(url, stage, sourceFormat, targetFormat) VALUES(?,?,?,?)";
        try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, download.getUrl());
            pstmt.setInt(2, download.getStage());
            pstmt.setString(3, download.getSourceFormat());
            pstmt.setString(4, download.getTargetFormat());
            pstmt.executeUpdate();
            ResultSet rs = pstmt.getGeneratedKeys();
            // This is the AUTOINCREMENT key, which SQLite starts at 1, so a return of 0 always
            // means failure.
            if (rs.next()) return rs.getInt(1);
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
        return 0;
    }

    public void update(Download download) {
        String sql = "UPDATE downloads SET size = ?, speed = ?, percent = ?, path = ?, log = ?, stage = ? WHERE id = ?";
        try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement(sql)) {
            pstmt.setString(1, download.getSize());
            pstmt.setString(2, download.getSpeed());
            // The percent column is an INTEGER, and intValue() drops the fraction, so 57.9 is
            // stored as 57.
            pstmt.setInt(3, download.getPercentBig().intValue());
            // A missing file is stored as SQL NULL, which selectAll() reads back as no file.
            pstmt.setString(4, download.getFile() == null ? null : download.getFile().getAbsolutePath());
            pstmt.setString(5, download.getLogString());
            pstmt.setInt(6, download.getStage());
            // An id with no matching row updates nothing and raises no error.
            pstmt.setInt(7, download.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    public void delete(Download download) {
        try (Connection conn = connect(); PreparedStatement pstmt = conn.prepareStatement("DELETE FROM downloads WHERE id = ?")) {
            pstmt.setInt(1, download.getId());
            pstmt.executeUpdate();
        } catch (SQLException e) {
            System.out.println(e.getMessage());
        }
    }

    public List<Download> selectAll() {
        List<Download> downloads = new ArrayList<>();
        try (Connection conn = connect(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT * FROM downloads")) {
            while (rs.next()) {
                Download download = new Download();
                download.setId(rs.getInt("id"));
                download.setUrl(rs.getString("url"));
                download.setSourceFormat(rs.getString("sourceFormat"));
                download.setTargetFormat(rs.getString("targetFormat"));
                download.setSize(rs.getString("size"));
                download.setSpeed(rs.getString("speed"));
                // getInt returns 0 for a NULL percent, for example a row that was inserted but
                // never updated, and adding 0d widens the int to a double.
                download.setPercent(rs.getInt("percent") + 0d);
                download.setLogString(rs.getString("log"));
                String path = rs.getString("path");
                if (path != null) {
                    download.setFile(new File(path));
                    // update() stores absolute paths, so the parent is the folder holding the
                    // file.
                    download.setTempFolder(download.getFile().getParentFile().getAbsolutePath());
                }
                download.setStage(rs.getInt("stage"));
                // The index equals the row's position in the returned list, in the order the query
                // yields rows.
                download.setListIndex(downloads.size());
                downloads.add(download);
            }
        } catch (SQLException e) {
            // Rows read before the failure stay in the list that is returned.
            System.out.println(e.getMessage());
        }
        return downloads;
    }
}

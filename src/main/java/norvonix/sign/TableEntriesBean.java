package norvonix.sign;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.table.TableModel;

/**
 * The certificate picker: its rows, the alias of each row (row i is alias i), the alias that the
 * preselection matched, whether any matched, the source of each alias ("hard" or "soft") and the
 * certificates read from the token.
 */
public class TableEntriesBean {

    private TableModel tableModel;
    /**
     * The model can have more rows than this list has aliases. LinuxStoreTest sees six rows with
     * the second one empty, so loop over this list's size, not getRowCount.
     */
    private List<String> aliases;
    private String aliasName;
    /**
     * True when the preselection matched. MacStoreTest sees it set for a serial~issuer filter.
     */
    private boolean status;
    /**
     * Keyed by alias. The value is "hard" for a token entry and "soft" for a keychain entry.
     */
    private HashMap<String, String> serialMap;
    private ArrayList<X509Certificate> certList;

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public HashMap<String, String> getSerialMap() {
        return serialMap;
    }

    public void setSerialMap(HashMap<String, String> serialMap) {
        this.serialMap = serialMap;
    }

    public ArrayList<X509Certificate> getCertList() {
        return certList;
    }

    public void setCertList(ArrayList<X509Certificate> certList) {
        this.certList = certList;
    }
}

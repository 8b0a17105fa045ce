/*
 * Write-only holder: id and name can be set, but no getter exposes them.
 */
package ec.unomas.network.models;

/** The category of an item. */
public class AssetCategory {
    private String id = "";
    private String name = "";

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}

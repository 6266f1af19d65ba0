/*
 * A category as Gson reads it, mapping the JSON fields type_id and type_name to its id and name.
 */
package unnamed;

import com.google.gson.annotations.SerializedName;

public class CategoryItem {

    @SerializedName("type_id")
    private String typeId;
    @SerializedName("type_name")
    private String name;

    public String getTypeId() {
        return typeId;
    }

    public String getName() {
        return name;
    }
}

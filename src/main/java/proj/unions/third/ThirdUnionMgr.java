/*
 * Maps the channel id read from the manifest to a union id string and keeps the last result in a
 * static field for GetUnionId. Before any lookup that field is the empty string.
 */
package proj.unions.third;

public class ThirdUnionMgr {
    public static String unionId = "";

    public static String GetUnionId() {
        return unionId;
    }

    /**
     * Compares the id case-insensitively with each known channel in turn, so the first match
     * decides. A null channelId throws on the first comparison.
     */
    public static String GetUnionIdByCid(String channelId) {
        // Fallback for an unmatched id; ShowPicture parses it to -99.
        String unionid = "-99";
        if (channelId.equalsIgnoreCase("{253CF564-4BD5BDF4}")) {
            unionid = "91041";
        } else if (channelId.equalsIgnoreCase("{FA06CBE5-17C89009}")) {
            unionid = "91039";
        } else if (channelId.equalsIgnoreCase("{152E84D3-CAB12856}")) {
            unionid = "91009";
        } else if (channelId.equalsIgnoreCase("{84C1B0C4-356B6863}")) {
            unionid = "91015";
        } else if (channelId.equalsIgnoreCase("{4F881D64-67D18EC7}")) {
            unionid = "91047";
        } else if (channelId.equalsIgnoreCase("{90636300-3FC9CACC}")) {
            unionid = "91035";
        } else if (channelId.equalsIgnoreCase("{6D00ED5B-6E998C7D}")) {
            unionid = "91044";
        } else if (channelId.equalsIgnoreCase("{43F76264-F26FFB75}")) {
            unionid = "91045";
        } else if (channelId.equalsIgnoreCase("{A81B428D-362492AB}")) {
            unionid = "91046";
        } else if (channelId.equalsIgnoreCase("{8C65AC64-3E812F5B}")) {
            unionid = "91048";
        } else if (channelId.equalsIgnoreCase("{0DFA91FD-D2DDF337}")) {
            unionid = "91049";
        } else if (channelId.equalsIgnoreCase("{3E1CD1D5-A636F2C7}")) {
            unionid = "91050";
        } else if (channelId.equalsIgnoreCase("{CBD29905-6C9CC89B}")) {
            unionid = "91051";
        } else if (channelId.equalsIgnoreCase("{71DCD3C3-68FB7F00}")) {
            unionid = "91022";
        } else if (channelId.equalsIgnoreCase("{BA206D44-5AA44821}")) {
            unionid = "91043";
        } else if (channelId.equalsIgnoreCase("{2BE115F0-3999EFA6}")) {
            unionid = "91052";
        } else if (channelId.equalsIgnoreCase("{C6B57081-95B3725C}")) {
            unionid = "91053";
        } else if (channelId.equalsIgnoreCase("{42AC3F04-D0229A31}")) {
            unionid = "91055";
        } else if (channelId.equalsIgnoreCase("{486D4210-F3F79C16}")) {
            unionid = "91056";
        } else if (channelId.equalsIgnoreCase("{D6A68065-78B689C4}")) {
            unionid = "91042";
        } else if (channelId.equalsIgnoreCase("{DF5EACDE-3483A34D}")) {
            unionid = "91077";
        } else if (channelId.equalsIgnoreCase("{841B5068-E48AB443}")) {
            unionid = "91078";
        } else if (channelId.equalsIgnoreCase("{7782A6BC-D16500DB}")) {
            unionid = "91079";
        } else if (channelId.equalsIgnoreCase("{53037FF8-54C7A2EF}")) {
            unionid = "91080";
        } else if (channelId.equalsIgnoreCase("{8CF7D9B5-26AE39DC}")) {
            unionid = "91081";
        } else if (channelId.equalsIgnoreCase("{91F21DA1-C2740CB1}")) {
            unionid = "91082";
        } else if (channelId.equalsIgnoreCase("{20D96403-E026F360}")) {
            unionid = "91084";
        } else if (channelId.equalsIgnoreCase("{7CFEB31E-652793C5}")) {
            unionid = "91085";
        }

        // An unmatched channel id is printed to standard output so it can be found in the log.
        if (unionid.equalsIgnoreCase("-99")) {
            System.out.println("1 unionid = " + channelId);
        }
        // Stores the result, even the fallback, so GetUnionId returns the outcome of the latest
        // lookup.
        SetUnionId(unionid);
        return unionid;
    }

    public static void SetUnionId(String u_id) {
        unionId = u_id;
    }
}

/*
 * Parses a view's identifiers from JSON. It keeps only text entries whose keys are match keywords,
 * rejects objects with no usable identifier, and picks an idType by fixed priority. The idType
 * then drives isSupportedType and toString.
 */
package is.leap.android.core;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdParams {

  public final String idType;
  public final String tag;
  public final String rId;
  public final String arId;
  public final String className;
  public final String contentDesc;
  public final String resPkgName;
  public final Map<String, String> text;
  public final Map<String, String> hint;

  public IdParams(
      String idType,
      String className,
      String contentDesc,
      String tag,
      String rId,
      String arId,
      String resPkgName,
      Map<String, String> text,
      Map<String, String> hint) {
    this.idType = idType;
    this.className = className;
    this.contentDesc = contentDesc;
    this.tag = tag;
    this.rId = rId;
    this.arId = arId;
    this.resPkgName = resPkgName;
    this.text = text;
    this.hint = hint;
  }

  public static IdParams fromJson(JSONObject idParamsJson, List<String> matchKeywords)
      throws JSONException {
    if (idParamsJson == null) return null;

    String resPkgName = JsonUtils.getString(idParamsJson, "resPkgName");
    String contentDesc = JsonUtils.getString(idParamsJson, "CONTENT_DESC");
    String tag = JsonUtils.getString(idParamsJson, "TAG");
    String rId = JsonUtils.getString(idParamsJson, "R_ID");
    String arId = JsonUtils.getString(idParamsJson, "AR_ID");
    String className = JsonUtils.getString(idParamsJson, "className");
    // The type is chosen from the raw values before validation. className counts here but not in
    // the identifier check below, so JSON holding only className still throws.
    String idType = resolveIdType(rId, arId, tag, contentDesc, className);

    // Only text is filtered by the keywords below; hint is kept as parsed.
    Map<String, String> text = JsonUtils.toNestedStringMap(idParamsJson, "text");
    Map<String, String> hint = JsonUtils.toNestedStringMap(idParamsJson, "hint");

    // Keep only the text entries whose key is one of the match keywords
    if (text != null && matchKeywords != null) {
      // Filtering removes from the parsed map in place. If no key matches, text becomes empty but
      // stays non-null; the check below does not count an empty text as an identifier.
      Iterator<String> keys = text.keySet().iterator();
      while (keys.hasNext()) {
        if (matchKeywords.contains(keys.next())) continue;

        keys.remove();
      }
    }

    // At least one identifier must be present
    if (tag == null && rId == null && arId == null && contentDesc == null && (text == null || text.isEmpty()) && hint == null)
      throw new JSONException("Invalid IDParams. Must have a TAG or R_ID or AR_ID or CONTENT_DESC or text or hint");

    return new IdParams(
        idType, className, contentDesc, tag, rId, arId, resPkgName, text, hint);
  }

  /**
   * Priority is R_ID, AR_ID, TAG, CONTENT_DESC, then className. For example, rId "a" and tag "b"
   * give "R_ID". With all five null the result is null, which happens when only text or hint
   * identify the view.
   */
  public static String resolveIdType(String rId, String arId, String tag, String contentDesc,
      String className) {
    if (rId != null) {
      return "R_ID";
    } else if (arId != null) {
      return "AR_ID";
    } else if (tag != null) {
      return "TAG";
    } else if (contentDesc != null) {
      return "CONTENT_DESC";
    } else if (className != null) {
      return "className";
    }
    return null;
  }

  // Only these id types are supported for matching
  public boolean isSupportedType() {
    return "R_ID".equals(this.idType) || "AR_ID".equals(this.idType) || "TAG".equals(idType)
        || "CONTENT_DESC".equals(idType) || "className".equals(idType);
  }

  @Override
  public String toString() {
    // A null type gives an empty string; otherwise the output is the chosen id name and its value.
    if (this.idType == null) return "";
    String idName = "";
    String idValue = "";
    switch (this.idType) {
      case "R_ID":
        idName = "R_ID";
        idValue = this.rId;
        break;
      case "AR_ID":
        idName = "AR_ID";
        idValue = this.arId;
        break;
      case "TAG":
        idName = "TAG";
        idValue = this.tag;
        break;
      case "CONTENT_DESC":
        idName = "CONTENT_DESC";
        idValue = this.contentDesc;
        break;
      case "className":
        // The className type is printed under the label CLASS_NAME.
        idName = "CLASS_NAME";
        idValue = this.className;
        break;
      default:
        return "";
    }
    return idName + ": " + idValue;
  }
}

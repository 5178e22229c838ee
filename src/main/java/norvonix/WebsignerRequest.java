package norvonix;

/**
 * The signing request of the calling program. The certificate picker hands it the alias that the
 * preselection matched, or "" when none matched.
 */
public class WebsignerRequest {

    private String aliasName;

    /**
     * The alias is stored as given, with no check for null.
     */
    public WebsignerRequest(String aliasName) {
        this.aliasName = aliasName;
    }
}

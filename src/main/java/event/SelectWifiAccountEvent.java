package event;

/**
 * EventBus message of the Wi-Fi picker: the network the user tapped in the list, for the Wi-Fi
 * step's account field.
 */
public class SelectWifiAccountEvent {
    public final String wifiAccount;

    public SelectWifiAccountEvent(String wifiAccount) {
        this.wifiAccount = wifiAccount;
    }

    /** The name the 2plus Wi-Fi step reads it by. */
    public String getAccount() {
        return wifiAccount;
    }
}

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
}

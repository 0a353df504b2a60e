/*
 * Holds static int identifiers for XML resources, such as button state lists and a network
 * security config, looked up by id; the private constructor prevents instantiation.
 */
package com.bridarex.happy_music;

public final class R$xml {
    private R$xml() {
    }

    public static int m3_button_group_child_size_change = 2132148225;
    public static int m3_split_button_inner_corner_size_state_list = 2132148226;
    public static int m3expressive_button_shape_state_list = 2132148227;
    public static int m3expressive_connected_buttons_inner_corner_size_state_list = 2132148228;
    public static int network_security_config = 2132148229;
    public static int util_code_provider_paths = 2132148231;
}

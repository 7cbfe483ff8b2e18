#!/usr/bin/env python3
"""Development aid: writes the stand-in art of src/main/res/drawable, the images that the first
commit uses and does not hold. Each is one solid shape: an XML shape where the code only shows it,
a PNG of the size that the code needs where it decodes the image as a bitmap. Colours tell the
images apart and keep the text over a background readable; a control's states differ. What the
code means to be clear (transparent) is not listed and stays. Run it after changing the table."""
import os, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
DRAWABLE = os.path.join(ROOT, 'src/main/res/drawable')
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'

BACK, BACK_P = '#FFFF9800', '#FFE65100'        # title bar: back
SEARCH, SEARCH_P = '#FF009688', '#FF00695C'    # title bar: search
CARD, LINE = '#FFFFFFFF', '#FFDDDDDD'          # list cards on the light page
HOLDER = '#FFD6D6D6'                           # shown while a picture loads
CONNECTED, ONLINE, OFFLINE = '#FF2F8CEA', '#FF90CAF9', '#FFBDBDBD'

# name: (shape, colour, width dp, height dp, extra); None = no size (the view sizes it).
# shape 'rect' | 'round' (corners) | 'oval' | 'top' / 'bottom' (rounded at one end), extra = stroke colour
SHAPES = {
    'album_cover_camera': ('round', '#FF26A69A', 96, 96, None),
    'album_cover_screenshot': ('round', '#FF7E57C2', 96, 96, None),
    'app_default_square_icon': ('round', HOLDER, 48, 48, None),
    'app_detail_default_screenshot': ('rect', HOLDER, 160, 90, None),
    'application_classification_icon_chess': ('round', '#FF8D6E63', 48, 48, None),
    'application_classification_icon_child': ('round', '#FFF06292', 48, 48, None),
    'application_classification_icon_education': ('round', '#FF5C6BC0', 48, 48, None),
    'application_classification_icon_fun': ('round', '#FFFFCA28', 48, 48, None),
    'application_classification_icon_handle': ('round', '#FF26A69A', 48, 48, None),
    'application_classification_icon_health': ('round', '#FF66BB6A', 48, 48, None),
    'application_classification_icon_left': ('round', '#FF78909C', 48, 48, None),
    'application_classification_icon_leisure': ('round', '#FF29B6F6', 48, 48, None),
    'application_classification_icon_news': ('round', '#FFEF5350', 48, 48, None),
    'application_classification_icon_racing': ('round', '#FFFF7043', 48, 48, None),
    'application_classification_icon_shooting': ('round', '#FF7E57C2', 48, 48, None),
    'application_classification_icon_tool': ('round', '#FF9CCC65', 48, 48, None),
    'applications_play_variety_show_focus': ('oval', '#FFFF6700', 16, 16, None),
    'arrow_down': ('rect', '#FF0288D1', 24, 16, None),
    'arrow_up': ('rect', '#FF4FC3F7', 24, 16, None),
    'arrow_right': ('rect', '#FF9E9E9E', 12, 20, None),
    'assistant_icon': ('round', CONNECTED, 48, 48, None),
    'btn_appinstall': ('round', '#FFE3F2FD', 64, 28, '#FF2BA8FF'),
    'btn_appopen': ('round', '#FFE8F5E9', 64, 28, '#FF43A047'),
    'btn_button_1': ('round', '#FFE0E0E0', None, None, '#FFBDBDBD'),  # under dark text
    'btn_button_2': ('round', '#FF1E88E5', None, None, None),  # under white text
    'btn_mibox_rc_x_v4': ('round', '#FF5C6BC0', 32, 32, None),
    'btn_nav_back_v3': ('round', BACK, 32, 32, None),
    'btn_title_bar_icon_not_connected': ('oval', OFFLINE, 32, 32, None),
    'btn_video_detail_actor': ('round', '#FFFFF3E0', None, None, '#FFFF9800'),
    'button_1': ('round', '#FF1E88E5', None, 32, None),  # also the title bar's text button
    'button_2': ('round', '#FF263238', None, 32, None),
    'card': ('round', CARD, None, None, LINE),
    'card_break_1': ('top', CARD, None, None, LINE),
    'card_break_2': ('rect', CARD, None, None, LINE),
    'card_break_3': ('bottom', CARD, None, None, LINE),
    'category_selector_press': ('rect', '#40000000', None, None, None),
    'check_box': ('round', '#FFFFFFFF', 24, 24, '#FF9E9E9E'),
    'check_box_focus': ('round', CONNECTED, 24, 24, None),
    'checkbox01': ('round', '#FFEEEEEE', 24, 24, '#FF9E9E9E'),
    'circle_alpha': ('oval', '#802F8CEA', 48, 48, None),
    'cover_loading': ('rect', HOLDER, 120, 160, None),
    'detail_subscript_pay': ('rect', '#FFFF7043', 24, 16, None),
    'detail_subscript_pay_large': ('rect', '#FFFF7043', 36, 24, None),
    'detail_subscript_vip': ('rect', '#FFFFD600', 24, 16, None),
    'detail_subscript_vip_large': ('rect', '#FFFFD600', 36, 24, None),
    'detail_tag_1': ('round', '#FF4A148C', None, None, '#FFAB47BC'),  # under the theme's light text
    'device_icon_add': ('round', '#FF66BB6A', 48, 48, None),
    'device_mibox_connected': ('round', CONNECTED, 40, 40, None),
    'device_mibox_online': ('round', ONLINE, 40, 40, None),
    'device_mibox_offline': ('round', OFFLINE, 40, 40, None),
    'device_mitv_connected': ('rect', CONNECTED, 56, 36, None),
    'device_mitv_online': ('rect', ONLINE, 56, 36, None),
    'device_mitv_offline': ('rect', OFFLINE, 56, 36, None),
    'device_pull_down_icon': ('rect', '#FF78909C', 24, 16, None),
    'device_scanning_dot_big': ('oval', '#FFFFC107', 16, 16, None),
    'device_scanning_dot_middle': ('oval', '#FFFFC107', 12, 12, None),
    'device_scanning_dot_small': ('oval', '#FFFFC107', 8, 8, None),
    'devices_icon_box_normal_v4': ('round', ONLINE, 40, 40, None),
    'devices_icon_box_focus_v4': ('round', CONNECTED, 40, 40, None),
    'devices_icon_box_disable_v4': ('round', OFFLINE, 40, 40, None),
    'devices_icon_box_small': ('round', ONLINE, 32, 32, None),
    'devices_icon_tv_normal_v4': ('rect', ONLINE, 56, 36, None),
    'devices_icon_tv_focus_v4': ('rect', CONNECTED, 56, 36, None),
    'devices_icon_tv_disable_v4': ('rect', OFFLINE, 56, 36, None),
    'devices_icon_tv_small': ('rect', ONLINE, 44, 28, None),
    'devices_icon_wifi_normal_v4': ('oval', ONLINE, 24, 24, None),
    'devices_icon_wifi_focus_v4': ('oval', CONNECTED, 24, 24, None),
    'devices_icon_wifi_disable_v4': ('oval', OFFLINE, 24, 24, None),
    'failed_to_load_captcha': ('rect', '#FFFFCDD2', 100, 40, None),
    'feedback_me': ('oval', '#FF42A5F5', 40, 40, None),
    'feedback_other': ('oval', '#FFAB47BC', 40, 40, None),
    'gesture_pad_v3_touch': ('oval', '#FF80DEEA', 64, 64, None),
    'home_application_banner_1': ('rect', '#FF4FC3F7', 320, 120, None),
    'home_application_banner_2': ('rect', '#FF81C784', 320, 120, None),
    'home_application_banner_3': ('rect', '#FFFFB74D', 320, 120, None),
    'home_application_banner_4': ('rect', '#FFBA68C8', 320, 120, None),
    'home_application_banner_5': ('rect', '#FFE57373', 320, 120, None),
    'home_application_banner_6': ('rect', '#FF4DB6AC', 320, 120, None),
    'home_application_icon_apk': ('round', '#FF8BC34A', 48, 48, None),
    'home_application_icon_hot': ('round', '#FFFF5722', 48, 48, None),
    'home_application_icon_mine': ('oval', '#FFFFB300', 32, 32, None),
    'home_application_icon_new': ('round', '#FF03A9F4', 48, 48, None),
    'ic_epgdetail_fold': ('rect', '#FF455A64', 24, 16, None),
    'ic_epgdetail_unfold': ('rect', '#FF90A4AE', 24, 16, None),
    'ime_contorl_horizon': ('rect', '#FF9E9E9E', None, None, None),
    'ime_control_vertical': ('rect', '#FF9E9E9E', None, None, None),
    'ime_keyboard': ('round', '#FF5C6BC0', 32, 32, None),
    'ime_speech': ('oval', '#FFEF5350', 32, 32, None),
    'input_box': ('round', '#FFFFFFFF', None, None, '#FF9E9E9E'),
    'input_box_focus': ('round', '#FFFFFFFF', None, None, CONNECTED),
    'list_arrow': ('rect', '#FFBDBDBD', 12, 20, None),
    'loading': ('oval', ONLINE, 48, 48, None),
    'loading_inner': ('oval', CONNECTED, 32, 32, None),
    'loading_normal': ('oval', ONLINE, 32, 32, None),
    'loading_outer': ('oval', '#FFE3F2FD', 64, 64, None),
    'loading_picture': ('rect', HOLDER, 160, 90, None),
    'mine_application': ('round', '#FF26A69A', 32, 32, None),
    'mine_favorite': ('round', '#FFEC407A', 32, 32, None),
    'mine_feedback': ('round', '#FF7E57C2', 32, 32, None),
    'mine_history': ('round', '#FFFFA726', 32, 32, None),
    'mine_setting': ('round', '#FF78909C', 32, 32, None),
    'nav_back_v3': ('round', BACK, 32, 32, None),
    'nav_search_v3': ('round', SEARCH, 32, 32, None),
    'pic_n': ('rect', HOLDER, 96, 96, None),
    'pull_msg': ('round', '#FF3949AB', 32, 32, None),
    'remote_control_adjust_up': ('oval', '#FF26C6DA', 48, 48, None),
    'remote_control_button_determine_big': ('oval', '#FFE0E0E0', None, None, None),
    'remote_control_button_down': ('rect', '#FF757575', 24, 16, None),
    'remote_control_button_left': ('rect', '#FF757575', 16, 24, None),
    'remote_control_button_right': ('rect', '#FF757575', 16, 24, None),
    'remote_control_button_top': ('rect', '#FF757575', 24, 16, None),
    'remote_icon_wifi_normal': ('oval', ONLINE, 24, 24, None),
    'remote_icon_wifi_focus': ('oval', CONNECTED, 24, 24, None),
    'remote_icon_wifi_disable': ('oval', OFFLINE, 24, 24, None),
    'right_arrow_picture': ('rect', '#FFBDBDBD', 12, 20, None),
    'screenshots_show_collect': ('oval', '#FFBDBDBD', 24, 24, None),
    'screenshots_show_collect_pressed': ('oval', '#FFE53935', 24, 24, None),
    'screenshots_show_collect_head': ('oval', HOLDER, 40, 40, None),
    'splash_screen_button': ('round', CONNECTED, 160, 48, None),
    'start_guide_1': ('rect', '#FF64B5F6', 360, 640, None),
    'start_guide_2': ('rect', '#FF81C784', 360, 640, None),
    'start_guide_3': ('rect', '#FFFFB74D', 360, 640, None),
    'start_guide_4': ('rect', '#FFBA68C8', 360, 640, None),
    'tab_bar_apps': ('round', '#FF66BB6A', 24, 24, None),
    'tab_bar_home': ('round', '#FF42A5F5', 24, 24, None),
    'tab_bar_search': ('round', '#FF26A69A', 24, 24, None),
    'tab_bar_video': ('round', '#FFFFA726', 24, 24, None),
    'tick_blue': ('round', CONNECTED, 24, 24, None),
    'title_bar_classification': ('rect', CONNECTED, None, None, None),
    'title_bar_icon_connected': ('oval', CONNECTED, 32, 32, None),
    'upload_log': ('round', '#FF8E24AA', 32, 32, None),
    'video_cover_loading': ('rect', HOLDER, 120, 160, None),
    'wifi_setting_no_wifi': ('oval', OFFLINE, 96, 96, None),
    'wifi_setting_send': ('oval', '#FF4FC3F7', 96, 96, None),
    'screen_shot_empty': ('round', '#FFB0BEC5', 120, 120, None),
    'screen_shot_show_movie_icon': ('round', '#FFFF7043', 20, 20, None),
    'video_home_screenshot_show_pic': ('rect', '#FF80CBC4', 320, 90, None),
    'rc_title_pad_mode': ('round', '#FFF4511E', 32, 32, None),
    'rc_title_settings': ('round', '#FF546E7A', 32, 32, None),
    'rc_key_next_episode': ('round', '#FF29B6F6', 40, 40, None),
    'rc_key_power': ('round', '#FFE53935', 40, 40, None),
    'rc_key_back': ('round', '#FF42A5F5', 40, 40, None),
    'rc_key_home': ('round', '#FF66BB6A', 40, 40, None),
    'rc_key_menu': ('round', '#FFFFCA28', 40, 40, None),
    'rc_key_voice': ('round', '#FFAB47BC', 40, 40, None),
    'rc_key_screenshot': ('round', '#FF26C6DA', 40, 40, None),
    'device_manage_icon': ('round', '#FF8D6E63', 48, 48, None),
    'device_management_edit': ('round', '#FF1E88E5', 32, 32, None),
    'device_item_separator': ('rect', '#FF9E9E9E', None, None, None),
    'device_item_rename': ('round', '#FF1976D2', 32, 32, None),
    'device_item_delete': ('round', '#FFE53935', 32, 32, None),
    'device_manage_cancel': ('round', '#FFE0E0E0', None, None, '#FFBDBDBD'),
    'device_manage_ok': ('round', '#FF1E88E5', None, None, None),
    'popup_no_connected_device_bg': ('rect', '#FF37474F', None, None, None),
    'popup_refresh_icon': ('oval', '#FF26A69A', 32, 32, None),
    'popup_close_icon': ('oval', '#FFE53935', 32, 32, None),
    'device_connect_tips_bg': ('round', '#FF00897B', 200, 40, None),
    'device_connect_tips_info': ('oval', '#FF1565C0', 16, 16, None),
    'search_3rd_appstore_button': ('round', '#FF1E88E5', None, None, None),
    'common_dialog_top_image': ('round', '#FF42A5F5', 64, 64, None),
    'dialog_app_none_icon': ('round', '#FFEF9A9A', 48, 48, None),
}

def pressed(shape, colour_pressed, colour, size=None):
    """A control that shows pressed in another colour: its two states, square of size dp (or sized by the view)."""
    return [('state_pressed', (shape, colour_pressed, size, size, None)), (None, (shape, colour, size, size, None))]


# name: [(state, shape tuple)...], the last one without a state; a control's states differ.
SELECTORS = {
    'album_item_selector': pressed('rect', '#FFE0E0E0', CARD),
    'category_selector': pressed('rect', '#40000000', '#00000000'),
    'fav_btn_selector': [('state_pressed', ('round', '#FFFFE0B2', None, None, '#FFFF9800')),
                         (None, ('round', '#FFFFF8E1', None, None, '#FFFFB74D'))],
    'fav_btn_selected_selector': [('state_pressed', ('round', '#FFFFB74D', None, None, '#FFE65100')),
                                  (None, ('round', '#FFFFCC80', None, None, '#FFFF9800'))],
    'splash_screen_point_selector': [('state_selected', ('oval', CONNECTED, 8, 8, None)),
                                     (None, ('oval', OFFLINE, 8, 8, None))],
    'tag_box_selector': [('state_pressed', ('round', '#FFBBDEFB', None, None, CONNECTED)),
                         ('state_selected', ('round', '#FFE3F2FD', None, None, CONNECTED)),
                         (None, ('round', '#FFFFFFFF', None, None, '#FFBDBDBD'))],
    'title_bar_back_selector': pressed('round', BACK_P, BACK, 32),
    'title_bar_icon_search_selector': pressed('round', SEARCH_P, SEARCH, 32),
    'title_bar_icon_delete_selector': pressed('round', '#FFB71C1C', '#FFE53935', 32),
    'screen_shot_show_share': pressed('round', '#FF64B5F6', '#FFBBDEFB'),
    'screen_shot_show_comment': pressed('round', '#FF81C784', '#FFC8E6C9'),
    'ss_operation_bar_share': pressed('round', '#FF0D47A1', '#FF1E88E5'),
    'ss_operation_bar_delete': pressed('round', '#FFB71C1C', '#FFE53935'),
    'share_screenshot_show': pressed('round', '#FFEF6C00', '#FFFFA726'),
    'share_wechat_friend': pressed('round', '#FF1B5E20', '#FF43A047'),
    'share_wechat_moments': pressed('round', '#FF4527A0', '#FF7E57C2'),
    'video_category_filter': pressed('round', '#FF283593', '#FF5C6BC0'),
    'video_poster_play': pressed('oval', '#FFBF360C', '#FFFF5722', 48),
    'video_detail_more_episodes': pressed('round', '#FFFFA726', '#FFFFCC80'),
    'video_detail_more_screenshots': pressed('round', '#FF4DB6AC', '#FFB2DFDB'),
    'fastlink_password_show': [('state_activated', ('round', '#FF64B5F6', 24, 24, None)),
                               (None, ('round', OFFLINE, 24, 24, None))],
    # the remote's OK key in the middle of its direction pad
    'btn_rc_pad_center': pressed('oval', '#FF1565C0', CONNECTED, 80),
}

# animation-list: one frame each, shown while something connects or loads
ANIMATIONS = {
    'device_connecting': ('oval', '#FFFFB300', 32, 32, None),
    'loading_big_anim': ('oval', ONLINE, 48, 48, None),
}

# decoded with BitmapFactory: name: (oval?, colour, width px, height px)
BITMAPS = {
    'assistant_icon_small': (False, CONNECTED, 48, 48),   # the share's thumbnail
    'bg_game': (False, '#FFE8EAED', 300, 300),            # the game pad's rocker area
    'btn_game_normal': (True, '#FF90A4AE', 200, 200),     # the rocker, 2 x gamepad_joystick_small_rocker_r
    'btn_game_pressed': (True, '#FF2F8CEA', 200, 200),
    'switch_bg_dark': (False, '#FF555555', 52, 32),       # the remote settings' switch (one track for both)
    'switch_on_dark': (True, '#FF2F8CEA', 28, 28),
    'switch_off_dark': (True, '#FFBDBDBD', 28, 28),
}


def shape_xml(spec, indent=''):
    kind, colour, w, h, stroke = spec
    lines = ['<shape%s%s>' % ('' if indent else ' ' + NS, ' android:shape="oval"' if kind == 'oval' else '')]
    lines.append('    <solid android:color="%s" />' % colour)
    if stroke:
        lines.append('    <stroke android:width="1dp" android:color="%s" />' % stroke)
    corners = {'round': 'android:radius="6dp"',
               'top': 'android:topLeftRadius="6dp" android:topRightRadius="6dp"',
               'bottom': 'android:bottomLeftRadius="6dp" android:bottomRightRadius="6dp"'}.get(kind)
    if corners:
        lines.append('    <corners %s />' % corners)
    if w or h:  # a height alone leaves the width to the view
        lines.append('    <size%s%s />' % (' android:width="%ddp"' % w if w else '', ' android:height="%ddp"' % h if h else ''))
    lines.append('</shape>')
    return '\n'.join(indent + l for l in lines)


def png(oval, colour, w, h):
    a, r, g, b = (int(colour[i:i + 2], 16) for i in (1, 3, 5, 7))
    rows = b''
    for y in range(h):
        row = b'\0'
        for x in range(w):
            dx, dy = (x + 0.5 - w / 2) / (w / 2), (y + 0.5 - h / 2) / (h / 2)
            row += bytes((r, g, b, a)) if not oval or dx * dx + dy * dy <= 1 else b'\0\0\0\0'
        rows += row

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def write(name, ext, data):
    for other in ('xml', 'png'):
        p = os.path.join(DRAWABLE, '%s.%s' % (name, other))
        if other != ext and os.path.exists(p):
            os.remove(p)
    mode = 'wb' if ext == 'png' else 'w'
    with open(os.path.join(DRAWABLE, '%s.%s' % (name, ext)), mode) as f:
        f.write(data)


HEAD = '<?xml version="1.0" encoding="utf-8"?>\n'
for name, spec in SHAPES.items():
    write(name, 'xml', HEAD + shape_xml(spec) + '\n')
for name, states in SELECTORS.items():
    items = []
    for state, spec in states:
        items.append('    <item%s>\n%s\n    </item>' % (' android:%s="true"' % state if state else '',
                                                   shape_xml(spec, '        ')))
    write(name, 'xml', HEAD + '<selector %s>\n%s\n</selector>\n' % (NS, '\n'.join(items)))
for name, spec in ANIMATIONS.items():
    write(name, 'xml', HEAD + '<animation-list %s android:oneshot="false">\n    <item android:duration="100">\n%s\n'
          '    </item>\n</animation-list>\n' % (NS, shape_xml(spec, '        ')))
for name, spec in BITMAPS.items():
    write(name, 'png', png(*spec))

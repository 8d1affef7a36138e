/*
 * Data of the AMap stand-ins (com.amap.api.*; the map search service cannot be reached here): the places that
 * the POI search answers from and that the location client names the device's position after.
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.List;

public final class PlaceList {
    /** id | name | type | province | city | district | street | latitude | longitude */
    private static final String[] ROWS = {
            "B000A8UIN8|天安门广场|风景名胜;广场|北京市|北京市|东城区|东长安街|39.905000|116.397600",
            "B000A60DA1|天安门|风景名胜;风景名胜|北京市|北京市|东城区|东长安街|39.908700|116.397500",
            "B000A83C36|中国国家博物馆|科教文化服务;博物馆|北京市|北京市|东城区|东长安街16号|39.903800|116.401400",
            "B000A7O1CU|人民大会堂|政府机构及社会团体;政府机关|北京市|北京市|西城区|西长安街|39.903100|116.393700",
            "B000A81CB2|毛主席纪念堂|风景名胜;纪念馆|北京市|北京市|东城区|天安门广场南侧|39.900900|116.397700",
            "B000A8UIN9|故宫博物院|风景名胜;博物馆|北京市|北京市|东城区|景山前街4号|39.916300|116.397000",
            "B000A7BM4H|王府井步行街|购物服务;步行街|北京市|北京市|东城区|王府井大街|39.914100|116.411400",
            "B000A83M61|北京站|交通设施服务;火车站|北京市|北京市|东城区|毛家湾胡同甲13号|39.902900|116.427000",
            "B000A83AJN|北京西站|交通设施服务;火车站|北京市|北京市|丰台区|莲花池东路118号|39.894900|116.321700",
            "B000A816R6|北京南站|交通设施服务;火车站|北京市|北京市|丰台区|永外大街车站路12号|39.865200|116.378500",
            "B000A7Q1HE|颐和园|风景名胜;公园|北京市|北京市|海淀区|新建宫门路19号|39.999900|116.275500",
            "B00155LBQ1|外滩|风景名胜;风景名胜|上海市|上海市|黄浦区|中山东一路|31.240000|121.490000",
            "B00155G6PA|东方明珠广播电视塔|风景名胜;风景名胜|上海市|上海市|浦东新区|世纪大道1号|31.239700|121.499700",
            "B00155MCE1|人民广场|风景名胜;广场|上海市|上海市|黄浦区|人民大道|31.231600|121.475000",
            "B00140TRLZ|广州塔|风景名胜;风景名胜|广东省|广州市|海珠区|阅江西路222号|23.106500|113.324500"
    };

    private PlaceList() {
    }

    public static List<PoiItem> all() {
        List<PoiItem> places = new ArrayList<>();
        for (String row : ROWS) {
            String[] f = row.split("\\|");
            PoiItem item = new PoiItem(f[0], new LatLonPoint(Double.parseDouble(f[7]), Double.parseDouble(f[8])),
                    f[1], f[6]);
            item.setTypeDes(f[2]);
            item.setProvinceName(f[3]);
            item.setCityName(f[4]);
            item.setAdName(f[5]);
            places.add(item);
        }
        return places;
    }
}

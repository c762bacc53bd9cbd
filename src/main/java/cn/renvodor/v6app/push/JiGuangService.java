/*
 * Subclass of JPush's common service with no overrides, so all behavior comes from JCommonService.
 */
package cn.renvodor.v6app.push;

import cn.jpush.android.service.JCommonService;

public class JiGuangService extends JCommonService {
}

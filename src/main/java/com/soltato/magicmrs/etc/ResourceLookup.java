package com.soltato.magicmrs.etc;

import android.content.Context;

/**
 * 패키지의 resource 정보를 반환하는 class
 * 
 */
public final class ResourceLookup {
    /**
     * id type의 resource ID 값을 반환하는 함수
     * @param	context
     * @param	name - resource id 값
     * @return	id type의 resource ID 값
     */
    public static int findId(Context context, String name) {
        return resolveResourceId(context, "id/" + name);
    }

    /**
     * layout type의 resource ID 값을 반환하는 함수
     * @param	context
     * @param	name - resource layout 값
     * @return	layout type의 resource ID 값
     */
    public static int findLayout(Context context, String name) {
        return resolveResourceId(context, "layout/" + name);
    }

    /**
     * string type의 resource ID 값을 반환하는 함수
     * @param	context
     * @param	name - resource string 값
     * @return	string type의 resource ID 값
     */
    public static int findString(Context context, String name) {
        return resolveResourceId(context, "string/" + name);
    }

    /**
     * Name is "type/entry", e.g. "layout/main", with a null type argument, so the type part must
     * stay in the name.
     */
    private static int resolveResourceId(Context context, String name) {
        // Looks up the running app's package; an unknown name gives 0, which is not a valid
        // resource ID, so callers must check before use.
        return context.getResources().getIdentifier(name, null, context.getPackageName());
    }
}

package com.dralevel.common.security.rbac;

import java.util.Locale;
import java.util.Map;

/**
 * Интерфейс представляющий обобщенный узчетную запись,
 * которая выполяет действия в конкретном контексте запроса
 *
 * @param <Permission> тип реализации прав
 */
public interface CurrentUser<Permission> extends Subject<Permission> {

    long id();

    String username();

    String name();

    Locale locale();

    String ip();

    Map<String, String> attributes();

}

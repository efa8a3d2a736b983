package kd.hr.htm.business.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.htm.business.domain.repository.CommonRepository;

/**
 * Renders the title and content of a message template (msg_template, fields title and content)
 * for one business record.
 * <p>
 * A placeholder is a field path of the template's entity (msgentity) in braces, e.g.
 * {@code {billno}} or {@code {person.name}}: a letter or underscore first, then letters, digits,
 * underscores and dots. It is replaced by the value of that path on the record bizId: a date as
 * "yyyy-MM-dd", a referenced row by its name, anything else by its text, and an absent value by
 * an empty string. Other text, including "{0}", is kept as it is.
 */
public class MessageTemplateParser {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z_][A-Za-z0-9_.]*)}");

    private MessageTemplateParser() {
    }

    /** item1 the title, item2 the content; empty strings when no template has that number. */
    public static Tuple<String, String> getMessageContext(String templateNumber, Long bizId) {
        DynamicObject template = CommonRepository.queryDynamicObjectByNumber("msg_template",
                "title,content,msgentity.id", templateNumber);
        if (template == null) {
            return Tuple.create("", "");
        }
        String title = nullToEmpty(template.getString("title"));
        String content = nullToEmpty(template.getString("content"));
        Set<String> paths = new LinkedHashSet<>();
        paths.addAll(findPaths(title));
        paths.addAll(findPaths(content));
        String entity = template.getString("msgentity.id");
        DynamicObject record = paths.isEmpty() || HRStringUtils.isEmpty(entity) || bizId == null ? null
                : CommonRepository.queryDynamicObjectByPk(entity, String.join(",", paths), bizId);
        return Tuple.create(fill(title, record), fill(content, record));
    }

    private static List<String> findPaths(String text) {
        List<String> paths = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            paths.add(matcher.group(1));
        }
        return paths;
    }

    private static String fill(String text, DynamicObject record) {
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(valueOf(record, matcher.group(1))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String valueOf(DynamicObject record, String path) {
        Object value = record == null ? null : record.get(path);
        if (value instanceof Date) {
            return HRDateTimeUtils.format((Date) value, "yyyy-MM-dd");
        }
        if (value instanceof DynamicObject) {
            return nullToEmpty(((DynamicObject) value).getString("name"));
        }
        return value == null ? "" : nullToEmpty(record.getString(path));
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Parses a mail address string into name, domain and alias fields. A plain name@domain string is
 * split at the first '@'. A string containing '<' is matched against the extended-address regex.
 * Equality, hashing and ordering use only name and domain, so two addresses with different aliases
 * are equal. The no-argument constructor leaves every field null, so name and domain must be set
 * before compareTo, equals, hashCode or toString is called.
 */
package com.garneza.tsm.base.type;

import com.garneza.tsm.util.StringFormater;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * 解析SMTP中的邮件地址(例如：name@domain)所代表的邮箱帐号对象
 */
public class MailAddress implements Serializable, Comparable<Object> {
    private static final long serialVersionUID = 1L;

    public static final char MAIL_SEPARATOR = '@';
    public static final char LEFT_ANGLE_BRACKET = '<';  // 左尖括号
    public static final char RIGHT_ANGLE_BRACKET = '>'; // 右尖括号
    public static final String EXT_MAIL_ADDRESS_PATTERN = "^(.*)<([^@]+)@([^>]+)>.*"; // 扩展邮件地址的正则表达式

    private String name;
    private String alias;
    private String domain;

    public MailAddress() {
    }

    /**
     * parse standard smtp format mail address, such as <b>name@domain</b>
     * <p>同时支持扩展SMTP地址, 例如：
     * <ul>
     * <li>Alias&lt;name@domain&gt;</li>
     * <li>"Alias"&lt;name@domain&gt;</li>
     * <li>Alias &lt;name@domain&gt;</li>
     * </ul>
     * @param mailAddress
     */
    public MailAddress(String mailAddress) {
        // Validation runs before trim, so an all-blank string passes here. It then becomes "" and
        // is rejected by parseMailAddress because it has no '@'.
        Validate.notEmpty(mailAddress, "mailAddress is empty!");
        mailAddress = mailAddress.trim();
        // A '<' anywhere in the string selects the extended parse, even without a matching '>'. In
        // that case the regex fails and an IllegalArgumentException is thrown.
        int index = mailAddress.indexOf(LEFT_ANGLE_BRACKET);
        if (index == -1) {
            parseMailAddress(mailAddress);
        } else {
            parseExtMailAddress(mailAddress);
        }
    }

    /**
     * @param mailAddress
     */
    protected void parseMailAddress(String mailAddress) {
        // Only the first '@' splits the address, so "a@b@c" gives name "a" and domain "b@c". Empty
        // parts such as "@host" are accepted.
        int index = mailAddress.indexOf(MAIL_SEPARATOR);
        if (index == -1) {
            throw new IllegalArgumentException(StringFormater.format("'{}' is invalid!", mailAddress));
        }
        name = mailAddress.substring(0, index);
        // With no explicit alias, the name doubles as the alias, so toExtString yields
        // "name<name@domain>".
        alias = name;
        domain = mailAddress.substring(index + 1);
    }

    protected void parseExtMailAddress(String mailAddress) {
        // The pattern is compiled again on every call. Its leading ^ anchors find() to the start
        // of the input.
        Pattern pattern = Pattern.compile(EXT_MAIL_ADDRESS_PATTERN);
        Matcher matcher = pattern.matcher(mailAddress);
        if(matcher.find()) {
            alias = matcher.group(1);
            name = matcher.group(2);
            domain = matcher.group(3);
        } else {
            throw new IllegalArgumentException(StringFormater.format("'{}' is invalid!", mailAddress));
        }
        return ;
    }

    /**
     * 获取mail地址的名称(@之前的)
     * @return String
     */
    public String getName() {
        return name;
    }

    /**
     * 设置mail地址的名称
     * @param name void
     */
    public void setName(String name) {
        Validate.notEmpty(name, "name is empty!");
        this.name = name;
    }

    /**
     * 获取邮件地址别名(Alias&lt;name@domain&gt;中的Alias)
     * @return String
     */
    public String getAlias() {
        return alias;
    }

    /**
     * 设置邮件地址别名
     * @param alias
     */
    public void setAlias(String alias) {
        Validate.notEmpty(alias, "alias is empty!");
        this.alias = alias;
    }

    /**
     * 获得mail地址的域名(@之后的)
     * @return String
     */
    public String getDomain() {
        return domain;
    }

    /**
     * 设置邮件地址域名
     * @param domain void
     */
    public void setDomain(String domain) {
        Validate.notEmpty(domain, "domain is empty!");
        this.domain = domain;
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a MailAddress makes this cast throw ClassCastException.
        // Ordering is case-sensitive, by name first and then by domain.
        MailAddress ma = (MailAddress)o;
        int rslt = this.name.compareTo(ma.name);
        if (rslt != 0) return rslt;
        return this.domain.compareTo(ma.domain);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MailAddress)) {
            return false;
        }
        MailAddress ma = (MailAddress)obj;
        if (!this.name.equals(ma.name)) {
            return false;
        }
        return this.domain.equals(ma.domain);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal addresses always hash alike.
        return this.name.hashCode() + this.domain.hashCode();
    }

    public String toString() {
       return new StringBuffer().append(name).append(MAIL_SEPARATOR).append(domain).toString();
    }

    public String toExtString() {
       return new StringBuffer().append(alias)
                                .append(LEFT_ANGLE_BRACKET)
                                .append(name)
                                .append(MAIL_SEPARATOR)
                                .append(domain)
                                .append(RIGHT_ANGLE_BRACKET).toString();
    }
}

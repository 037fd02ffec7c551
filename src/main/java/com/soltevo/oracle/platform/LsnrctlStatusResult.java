/*
 * Parses the stdout of "lsnrctl status" in the constructor. Each non-blank line is first scanned
 * for code-style errors such as TNS-12541. Lines after the "Listening Endpoints Summary..." header
 * are turned into ListenerEndpoint objects until a line without an ADDRESS clause appears. If any
 * error code was found, the constructor throws LsnrctlException after the scan. Otherwise callers
 * read the endpoints and their raw lines as read-only lists, or look one up by protocol and host.
 */
package com.soltevo.oracle.platform;

import com.soltevo.common.execution.ShellResult;
import com.soltevo.common.logging.MessageBundle;
import com.soltevo.common.util.CollectionUtils;
import com.soltevo.common.util.StringUtils;
import com.soltevo.common.util.Utils;
import com.soltevo.oracle.logging.MsgKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inspects the output of the "lsnrctl status" command to extract Oracle endpoints.
 */
public class LsnrctlStatusResult
{
    /**
     * A protocol value for getEndpointForProtocolAndHost, which compares protocols ignoring case,
     * so output like "tcp" matches.
     */
    public static final String TCP_PROTOCOL = "TCP";

    private static final String LISTENING_ENDPOINTS_LINE = "Listening Endpoints Summary...";

    /**
     * The greedy group spans from the first "(" after "(ADDRESS=" to just before the last closing
     * paren that is followed by another. For
     * "(DESCRIPTION=(ADDRESS=(PROTOCOL=tcp)(HOST=db1)(PORT=1521)))" group 1 is
     * "(PROTOCOL=tcp)(HOST=db1)(PORT=1521))"; the extra ")" does not affect the field patterns.
     */
    private static final Pattern ADDRESS_PATTERN = Pattern.compile("\\(ADDRESS=(\\(.*\\))+\\)");
    /**
     * The lazy match stops at the first ")", so "(PROTOCOL=tcp)" gives "tcp". HOST works the same
     * way, and PORT accepts digits only, giving for example 1521.
     */
    private static final Pattern PROTOCOL_PATTERN = Pattern.compile("\\(PROTOCOL=(\\S*?)\\)");
    private static final Pattern HOST_PATTERN = Pattern.compile("\\(HOST=(\\S*?)\\)");
    private static final Pattern PORT_PATTERN = Pattern.compile("\\(PORT=(\\d+?)\\)");

    /**
     * Lazily skips any prefix, captures the first word-dash-digits token before a colon as group 1
     * and the rest of the line as group 2. For "TNS-12541: TNS:no listener" group 1 is "TNS-12541"
     * and group 2 is " TNS:no listener".
     */
    protected static final Pattern ERROR_PATTERN = Pattern.compile(".*?(\\w+-\\d+):(.*)");

    private List<ListenerEndpoint> endpoints;

    private List<String> endpointLines;

    /**
     * Immutable holder; a field is null when its pattern found nothing inside the ADDRESS clause.
     */
    public static class ListenerEndpoint
    {
        private final String protocol;
        private final String hostname;
        private final Integer port;

        public ListenerEndpoint(String protocol, String hostname, Integer port)
        {
            this.protocol = protocol;
            this.hostname = hostname;
            this.port = port;
        }

        public String getHostname()
        {
            return hostname;
        }

        public Integer getPort()
        {
            return port;
        }

        public String getProtocol()
        {
            return protocol;
        }
    }

    public LsnrctlStatusResult(ShellResult shellResult)
    {
        List<OracleErrorCode> errorCodes = new ArrayList<>();

        // Detailed error descriptions
        List<String> errorLines = new ArrayList<>();

        endpoints = new ArrayList<>();
        endpointLines = new ArrayList<>();

        boolean inEndpointsSection = false;

        for (String outputLine : shellResult.getStdOut())
        {
            if (StringUtils.isBlank(outputLine))
            {
                continue;
            }
            String errorLine = outputLine;
            Matcher matcher = ERROR_PATTERN.matcher(errorLine);
            // Re-matches on the remainder so that a line holding several codes yields each one in
            // turn. The whole original line is added to errorLines once per code found.
            while (matcher.matches())
            {
                String errorCodeString = matcher.group(1);
                errorCodes.add(OracleErrorCode.fromString(errorCodeString));
                errorLines.add(outputLine);
                errorLine = matcher.group(2);
                matcher = ERROR_PATTERN.matcher(errorLine);
            }

            // errorCodes spans all lines, so after the first error anywhere, no later line is
            // parsed for endpoints.
            if (!errorCodes.isEmpty())
            {
                continue;
            }

            // The header line adds no endpoint itself. Blank lines were skipped earlier, so they
            // do not end the section.
            if (outputLine.contains(LsnrctlStatusResult.LISTENING_ENDPOINTS_LINE))
            {
                inEndpointsSection = true;
            }
            else if (inEndpointsSection)
            {
                matcher = ADDRESS_PATTERN.matcher(outputLine);
                // The section ends at the first non-blank line without an ADDRESS clause; a later
                // header line would start a new one.
                if (!matcher.find())
                {
                    inEndpointsSection = false;
                    continue;
                }

                String endpointString = matcher.group(1);

                matcher = PROTOCOL_PATTERN.matcher(endpointString);
                String protocol = matcher.find() ? matcher.group(1) : null;

                matcher = HOST_PATTERN.matcher(endpointString);
                String hostname = matcher.find() ? matcher.group(1) : null;

                matcher = PORT_PATTERN.matcher(endpointString);
                Integer port = matcher.find() ? Integer.valueOf(matcher.group(1)) : null;

                endpoints.add(new ListenerEndpoint(protocol, hostname, port));
                endpointLines.add(outputLine);
            }
        }

        // The exception is raised only after the whole scan, so it carries every code and its
        // line.
        if (!errorCodes.isEmpty())
        {
            throw new LsnrctlException(MessageBundle.localizeMessage(MsgKey.PLATFORM_LSNRCTL_ERROR, shellResult
                    .getCommandExecuted().getUserFacingCommand(), CollectionUtils.collectionToString(errorLines)),
                    errorCodes);
        }
    }

    public List<ListenerEndpoint> getEndpoints()
    {
        // Read-only views over the internal lists, which are filled only by the constructor.
        return Collections.unmodifiableList(endpoints);
    }

    public List<String> getEndpointLines()
    {
        return Collections.unmodifiableList(endpointLines);
    }

    public ListenerEndpoint getEndpointForProtocolAndHost(String protocol, String hostName)
    {
        for (ListenerEndpoint endpoint : endpoints)
        {
            // The protocol argument must be non-null. Endpoints with a null protocol or host are
            // skipped, hosts are compared with Utils.hostEquals, and the first match in output
            // order is returned, or null if none matches.
            if (endpoint.getProtocol() != null && protocol.equalsIgnoreCase(endpoint.getProtocol()))
            {
                if (endpoint.getHostname() != null && Utils.hostEquals(endpoint.getHostname(), hostName))
                {
                    return endpoint;
                }
            }
        }
        return null;
    }
}

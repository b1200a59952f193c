#!/usr/bin/perl
# Reads an EBU STL subtitle file (EBU Tech 3264) on the standard input and prints one line per
# subtitle: "HH:MM:SS-FF HH:MM:SS-FF text" (time code in and out, frames after the dash).
# Text bytes are kept as the file has them (a diacritic byte 0xC1-0xCF before its letter);
# line breaks and control codes become spaces. RAISubTitledVideo runs it as ./bin/stlparser.pl.
use strict;
binmode STDIN;
binmode STDOUT;
my ($gsi, $tti, $text);
read(STDIN, $gsi, 1024);    # general subtitle information block
while (read(STDIN, $tti, 128) == 128) {
    my ($ebn, @tc) = unpack('x3 C x C8', $tti);
    next if $ebn == 0xFE || ord(substr($tti, 15, 1));    # user data and comment blocks
    my $tf = substr($tti, 16, 112);
    $tf =~ s/\x8F//g;
    $tf =~ s/[\x00-\x1F\x80-\x9F]/ /g;
    $text .= $tf;
    next unless $ebn == 0xFF;    # the last block of a subtitle
    $text =~ s/\s+/ /g;
    $text =~ s/^ | $//g;
    printf "%02d:%02d:%02d-%02d %02d:%02d:%02d-%02d %s\n", @tc, $text;
    $text = '';
}

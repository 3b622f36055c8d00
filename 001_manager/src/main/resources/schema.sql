-- Text that sorts as the version it is made from: each numeric part zero-padded, so "12.10.0"
-- sorts above "12.9.3". Made again, harmlessly, on every start.
create or replace function varchar_to_version(v varchar) returns text as $$
    select string_agg(case when p ~ '^[0-9]+$' then lpad(p, 20, '0') else p end, '.' order by n)
    from unnest(string_to_array(v, '.')) with ordinality as t(p, n)
$$ language sql immutable;
